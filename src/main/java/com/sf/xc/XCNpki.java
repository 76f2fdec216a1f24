package com.sf.xc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

public class XCNpki {

  /**
   * NPKI 사용 관리와 관련된 함수
   * 
   * 디렉토리 구조 Root/NPKI/[CA 정보]/USER/[인증서 정보]/(signPri.key|signCert.der)
   * NPKI/ 에서 부터 하위 폴더 및 인증서 정보를 리턴
   */

  final static String FILE_SEPARATOR = System.getProperty("file.separator");
  public final static String USERCERT  = "signCert.der";
  public final static  String USERKEY   = "signPri.key";

  public static String mEncode = "utf-8";

  public static void setEncode(String encode){   mEncode = encode;  }
  public static String  getEncode(){  return mEncode ;  }


  // caName에 해당하는 값을 리턴. 이 값은 Npki 디렉토리 내의 디렉토리명이다.
  public static String getCaname(String subjDN) throws IOException,XCException{
    String caName = null;
    if(subjDN.indexOf("yessign")>0)       caName = "yessign";
    else if(subjDN.indexOf("SignKorea")>0)caName = "SignKorea";
    else if(subjDN.indexOf("KICA")>0)     caName = "KICA";
    else if(subjDN.indexOf("NCASign")>0)  caName = "NCASign";
    else if(subjDN.indexOf("TradeSign")>0)caName = "TradeSign";
    else if(subjDN.indexOf("CrossCert")>0)caName = "CrossCert";
    else throw new XCException("지원하지 않는 공인인증서 입니다");
    return caName;
  }

  // 전달된문자열이 root 디렉토리명인것으로간주하고 하부의 yessign, SignKorea, KICA 인증서 정보를읽음.
  public static String getCertInfosRoot(final String rootPath)
      throws FileNotFoundException,IOException,XCException,ParseException {

    if(rootPath==null)return null;

    StringBuffer ret = new StringBuffer();
    String path;
    String info;

    path = rootPath + FILE_SEPARATOR + "NPKI";

    path += FILE_SEPARATOR + "yessign"+ FILE_SEPARATOR +"USER";
    if( (info= getCertInfosDir(path))!= null) ret.append(info);

    path = rootPath + FILE_SEPARATOR + "NPKI";
    path += FILE_SEPARATOR + "SignKorea" + FILE_SEPARATOR + "User";
    if( (info = getCertInfosDir(path) )!= null) ret.append(info);

    path = rootPath + FILE_SEPARATOR + "NPKI";
    path += FILE_SEPARATOR + "KICA" + FILE_SEPARATOR + "USER";
    if( (info = getCertInfosDir(path) )!= null) ret.append(info);

    return ret.toString();
  }

  // 주어진 디렉토리안의 각 하위 디렉토리에서 signCert.der 를 읽어 인증서 정보를 모음
  // [인증서 정보]/signCert.der
  public static String getCertInfosDir(final String certDirPath)
      throws FileNotFoundException,IOException,XCException,ParseException,NullPointerException{

    StringBuffer ret = new StringBuffer();                  
    String path;
    String info;
    String file;
    byte[] cert;

    File dir, user, f;
    String[] files;

    user  = new File(certDirPath);
    if((files = user.list()) == null) return "";

    for(int i=0,len=files.length;i<len;i++){
      path = certDirPath +FILE_SEPARATOR+ files[i];
      dir = new File(path);
      if (dir.isDirectory() == true) {
        // 여러디렉토리가있을수있음.
        // 각디렉토리에 signCert.der 존재 확인
        // 없으면 아무것도 할일 없음.
        file = certDirPath +FILE_SEPARATOR+ files[i] + FILE_SEPARATOR + USERCERT;
        f = new File(file);
        if(f.exists() ){
          cert = XCUtil.readFile(file);
          if( (info = getCertInfo(cert))!= null){
            ret.append(info);
            ret.append('\n');
          }
        }
      } //디렉토리만 처리
    }
    return ret.toString();
  }

  // 주어진 디렉토리안의 항목들을 조사 
  // NPKI/[CA 정보]/USER/[인증서정보]/signCert.der  경로와 인증서 정보를 리턴
  public static String getCertInfosDirWithPath(final String NPKI_ROOT)
      throws FileNotFoundException,IOException,XCException,ParseException,NullPointerException{

    String npkiPath = NPKI_ROOT + FILE_SEPARATOR + "NPKI";
    String ret = "";
    String path;
    String info;
    byte[] cert;
    int i;

    File dir = new File(npkiPath);
    String[] files;
    String[] userFiles;
    files = dir.list();
    if (dir.exists() == false) {
      return ret;
    }

    for (i = 0; i < files.length; i++) {
      path = npkiPath + FILE_SEPARATOR + files[i];
      dir = new File(path);
      if ( dir.isDirectory() != true) {
        continue;
      }
      //check for user
      path = npkiPath + FILE_SEPARATOR + files[i] + FILE_SEPARATOR + "USER";
      dir = new File(path);
      if(dir.isDirectory() == true){
        userFiles = dir.list();
        for(int j=0,len=userFiles.length;j<len;j++){
          path = npkiPath + FILE_SEPARATOR + files[i] + FILE_SEPARATOR + "USER" + FILE_SEPARATOR + userFiles[j];
          dir = new File(path);
          if (dir.isDirectory() != true) {
            continue;
          }
          path += FILE_SEPARATOR;
          path += USERCERT;
          if( (cert=XCUtil.readFile(path))!= null){
            StringBuffer temp = new StringBuffer();
            if((info = getCertInfo(cert))!=null){
              temp.append(path);
              temp.append(';');
              temp.append(info);
              temp.append('\n');
              ret += temp.toString();
            }
          }
        }
      } //DIR ADM chk
    }//end of for NPKI info
    return ret;
  }


  // 인증서를 넣어주면 info(cn; policy; org; enddate)값을 리턴 
  public static String getCertInfo(byte[] cert)
      throws FileNotFoundException,IOException,XCException,ParseException {
    String ret = "";

    if(cert != null){

      XCX509Util certUtil = new XCX509Util(cert);  //인증서 정보

      String cn = certUtil.getSubjectCn();
      String org = certUtil.getSubjectOrg();
      String end = certUtil.getNotAfter(1);

      String policy = certUtil.getPolicy();

      ret = cn+";"+policy+";"+org+";"+end;
    }

    return ret;
  }

  /**
   * 전달된 인증서를 NPKI/ 하부에 디렉토리를 생성하고 정보를 저장함.
   * 
   * Base path에 저장할 디렉토리의 명을 전달하면,
   * 사용자 디렉토리 명은 사용하는 유저에 맞춰 변경 됨);
   * 인증서의 Subject DN 이 곧 디렉토리명임
   * 디렉토리구조 :  baseDir/NPKI/[CA 정보]/USER/[인증서 정보]/(signPri.key|signCert.der)
   */
  public static String saveCert(byte[] cert, byte[] key, String userDir)
      throws FileNotFoundException,IOException,XCException {

    String path;
    String certPath;
    File dir;

    XCX509Util certUtil = new XCX509Util(cert);  //인증서 정보
    String userName = certUtil.getSubjectDn(mEncode);
    path = new String(userDir + FILE_SEPARATOR +"NPKI"+ FILE_SEPARATOR + getCaname(userName) + FILE_SEPARATOR +"USER");
    //권한 및 디렉토리 체크 생략
    dir = new File(path);
    dir.mkdirs();                              

    certPath = path+FILE_SEPARATOR+userName;                                                                         
    dir = new File(certPath);

    if(!dir.mkdir()){
      return "false";
    }  //메인 디렉토리 생성

    XCUtil.saveFile(certPath+FILE_SEPARATOR+USERCERT, cert);
    XCUtil.saveFile(certPath+FILE_SEPARATOR+USERKEY, key);

    return path;  //성공시 CA의 USER 디렉토리명 리턴

  }

  /**
   * 전달된 인증디렉토리를 읽어서 baseDir로 지정된 곳의  NPKI/[CA 정보]/USER 하부에 저장함.
   */
  public static String saveCert(String certDir, String baseDir)
      throws FileNotFoundException,IOException,XCException {

    if ( certDir == null) return null;
    byte[] cert, key;
    cert = XCUtil.readFile(certDir+FILE_SEPARATOR+USERCERT);
    key = XCUtil.readFile(certDir+FILE_SEPARATOR+USERKEY);
    return saveCert(cert,  key,  baseDir);
  }
  
 
  
}
