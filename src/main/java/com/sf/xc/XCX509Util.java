/*
 * Wraps a certificate already parsed by the XCX509 superclass and turns its raw fields into text:
 * hex for the serial number and public key, joined DN strings for issuer and subject, and
 * formatted validity dates. The public encode field, set through setEncode, is the charset that
 * the name getters taking no charset use to decode cn and ou bytes. Overloads that take a charset
 * or separator bypass it. Date getters pick a format by a small integer and send the formatted
 * cases through getInnerDate, while getPolicy maps the certificate policy OID to a fixed label.
 */
package com.sf.xc;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class XCX509Util extends XCX509 {
    /**
     * Charset name used by every name getter that takes none. It is public, so callers can also
     * assign it directly instead of calling setEncode.
     */
    public String encode = "utf-8";

    public XCX509Util() {
        super();
    }

    public XCX509Util(byte x[]) throws XCException {
        super(x);
    }

    // encoding
    public void setEncode(String s) {
        encode = s;
    }

    public String getEncode() {
        return encode;
    }

    // version
    public String getVersion() {
        // Prefixes the superclass version value with "V", so a stored 3 yields "V3".
        return new StringBuffer("V").append(version).toString();
    }

    // serialNumber
    public String getSerialNumberHex() {
        // Renders the raw serial number bytes through XCHex.encodeLowerSpace, whereas
        // getSerialNumberInt prints the separate numeric serialNumber field.
        return XCHex.encodeLowerSpace(serialNumberByte);
    }

    public String getSerialNumberInt() {
        return new StringBuffer().append(serialNumber).toString();
    }

    // signatureAlgorithm
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    // issuer
    public String getIssuerDn() throws UnsupportedEncodingException {
        return getDn(issuerName, encode, ",");
    }

    /**
     * The single argument is a charset name, not a separator; the separator stays a comma.
     */
    public String getIssuerDn(String d) throws UnsupportedEncodingException {
        return getDn(issuerName, d, ",");
    }

    /**
     * Argument order is separator first, then charset, the reverse of getSubjectDn(String,
     * String), so swapping them passes the separator to the String decoder as a charset name.
     */
    public String getIssuerDn(String d, String e) throws UnsupportedEncodingException {
        return getDn(issuerName, e, d);
    }

    /**
     * Builds the full DN string. With separator "," and OU entries stored as A then B, it yields
     * "cn=X,ou=B,ou=A,o=Y,c=Z". An unsupported charset name e makes the String constructor throw
     * UnsupportedEncodingException.
     */
    public String getDn(XCX501Name name, String e, String d) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();

        // cn and ou are decoded with the given encoding, but o and c use the platform default
        // charset. OU entries are emitted from the last down to the first, and c is the only component
        // with no trailing separator.
        sb.append(new StringBuffer("cn=").append(new String(name.commonName, e)).append(d).toString());
        // The loop is bounded by orgUnitCount rather than the array length, and a count of zero
        // emits no ou entries.
        for (int i = name.orgUnitCount - 1; i >= 0; i--)
            sb.append(new StringBuffer("ou=").append(new String(name.orgUnit[i], e)).append(d).toString());
        sb.append(new StringBuffer("o=").append(new String(name.organization)).append(d).toString());
        sb.append(new StringBuffer("c=").append(new String(name.country)).toString());

        return sb.toString();
    }

    // notBefore
    public String getNotBefore() throws ParseException {
        return getDateBefore(0);
    }

    public String getNotBefore(int i) throws ParseException {
        return getDateBefore(i);
    }

    // notAfter
    public String getNotAfter() throws ParseException {
        return getDateAfter(0);
    }

    public String getNotAfter(int i) throws ParseException {
        return getDateAfter(i);
    }

    /**
     * Mode 0 returns the raw notAfter bytes as text, mode 1 a dotted date only, and mode 2 a long
     * form with month name, era and 12-hour time. Any other mode returns the empty string.
     */
    public String getDateAfter(int i) throws ParseException {
        String s = "";
        if (i == 0)
            s = new String(notAfter);
        else if (i == 1)
            s = getInnerDate(new String(notAfter), "yyyy.MM.dd");
        else if (i == 2)
            s = getInnerDate(new String(notAfter), "yyyy.MMMMM.dd GGG hh:mm aaa");
        return s;
    }

    /**
     * Mirrors getDateAfter over notBefore, with the same modes and the same empty result for
     * unknown modes.
     */
    public String getDateBefore(int i) throws ParseException {
        String s = "";
        if (i == 0)
            s = new String(notBefore);
        else if (i == 1)
            s = getInnerDate(new String(notBefore), "yyyy.MM.dd");
        else if (i == 2)
            s = getInnerDate(new String(notBefore), "yyyy.MMMMM.dd GGG hh:mm aaa");
        return s;
    }

    /**
     * Expects a UTCTime string with a two-digit year and exactly one trailing character. "20" is
     * always prefixed, so years are read as falling in the 2000s, and the last character is
     * dropped whatever it is. An empty string makes substring throw, and digits that do not fit
     * yyyyMMddHHmmss make parse throw ParseException.
     */
    public String getInnerDate(String s, String s1) throws ParseException {
        String s2 = null;

        Calendar calendar = Calendar.getInstance(Locale.KOREA);

        // UTCTime "yyMMddHHmmssZ": prefix the century and drop the trailing 'Z'
        int i = s.length();
        s2 = new StringBuffer("20").append(s.substring(0, i - 1)).toString();
        // The 'Z' marker has been dropped: the digits are parsed and formatted in the same (JVM
        // default) time zone, and the 9-hour shift to Korean time is made before the calendar takes the date.
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = simpledateformat.parse(s2);

        long curTime = date.getTime();
        // 32400000 ms is 9 × 3,600,000. A stored time of 15:00 therefore becomes 00:00, and the
        // day shown moves forward by one.
        curTime += 32400000L;
        date.setTime(curTime);
        calendar.setTime(date);

        // Korean locale formatting affects the text of month names, era and am/pm markers in mode
        // 2, and has no effect on the digits of mode 1.
        SimpleDateFormat simpledateformat1 = new SimpleDateFormat(s1, Locale.KOREA);
        s2 = simpledateformat1.format(calendar.getTime());

        return s2;
    }

    /**
     * Returns whatever XCUtil.diffTime gives when it compares the current time, formatted by
     * XCUtil.utcTimeFormat, with the raw notAfter bytes.
     */
    public int getRemain() {
        String s = XCUtil.utcTimeFormat().format(new Date());
        return XCUtil.diffTime(s.getBytes(), notAfter);
    }

    // subject
    public String getSubjectCn() throws UnsupportedEncodingException {
        return getCn(subjectName, encode);
    }

    public String getSubjectCn(String e) throws UnsupportedEncodingException {
        return getCn(subjectName, e);
    }

    /**
     * Decodes only the common name with charset e. An unsupported name throws
     * UnsupportedEncodingException.
     */
    public String getCn(XCX501Name name, String e) throws UnsupportedEncodingException {
        return new String(name.commonName, e);
    }

    public String getSubjectOu() throws UnsupportedEncodingException {
        // Only this overload strips the trailing separator.
        String s = getOu(subjectName, encode, ",");
        int i = s.length();
        // Removes the last character, which is the trailing comma from getOu: "ou=B,ou=A," becomes
        // "ou=B,ou=A". An empty result from a subject with no OU entries is returned unchanged.
        return (i == 0) ? s : s.substring(0, i - 1);
    }

    public String getSubjectOu(String e) throws UnsupportedEncodingException {
        return getOu(subjectName, e, ",");
    }

    public String getSubjectOu(String e, String d) throws UnsupportedEncodingException {
        return getOu(subjectName, e, d);
    }

    /**
     * Emits OU entries from the last down to the first, each followed by d, including the final
     * one.
     */
    public String getOu(XCX501Name name, String e, String d) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();

        for (int i = name.orgUnitCount - 1; i >= 0; i--)
            sb.append(new StringBuffer("ou=").append(new String(name.orgUnit[i], e)).append(d).toString());

        return sb.toString();
    }

    public String getSubjectDn() throws UnsupportedEncodingException {
        return getDn(subjectName, encode, ",");
    }

    public String getSubjectDn(String e) throws UnsupportedEncodingException {
        return getDn(subjectName, e, ",");
    }

    /**
     * Takes the charset first and the separator second, unlike getIssuerDn(String, String).
     */
    public String getSubjectDn(String e, String d) throws UnsupportedEncodingException {
        return getDn(subjectName, e, d);
    }

    // subjectPublicKey
    public String getSubjectPublicKey() {
        return XCHex.encodeLowerSpace(subjectPublicKey);
    }

    /**
     * Returns the superclass array itself, so a caller that writes into it changes this object's
     * key bytes.
     */
    public byte[] getSubjectPublicKeyDer() {
        return subjectPublicKey;
    }

    /**
     * Builds a new XCPkcs1PublicKey from the key bytes on every call, and passes on any
     * XCException from that parse.
     */
    public XCPkcs1PublicKey getPkcs1PublicKey() throws XCException {
        return new XCPkcs1PublicKey(subjectPublicKey);
    }

    public String getPolicyCode() {
        return XCHex.encodeLowerSpace(extensions.certificatePolicies.policyId);
    }

    /**
     * Compares the policy OID with each XCOid constant in turn and returns the label of the first
     * match. Several constants share one label, and an OID matching none falls through to the
     * final default label.
     */
    public String getPolicy() throws XCException {
        XCDer der = new XCDer();
        byte oid[] = extensions.certificatePolicies.policyId;
        if (der.byteCompare(oid, XCOid.PolicyYessignPersonal) == 0)
            return "\ubc94\uc6a9\uac1c\uc778";
        if (der.byteCompare(oid, XCOid.PolicyYessignBankInsur) == 0)
            return "\uc740\ud589\uac1c\uc778";
        if (der.byteCompare(oid, XCOid.PolicyYessignLimitedUsage) == 0)
            return "\uc6a9\ub3c4\uc81c\ud55c\uc6a9";
        if (der.byteCompare(oid, XCOid.PolicyYessignCreditCard) == 0)
            return "\uc2e0\uc6a9\uce74\ub4dc";
        if (der.byteCompare(oid, XCOid.PolicySignkoreaSpecialPerson) == 0)
            return "\uc2a4\ud398\uc15c \uac1c\uc778";
        if (der.byteCompare(oid, XCOid.PolicySignkoreaPubPerson) == 0)
            return "\ubc94\uc6a9\uac1c\uc778";
        if (der.byteCompare(oid, XCOid.PolicySignkoreaPubBiz) == 0)
            return "\ubc94\uc6a9\uae30\uc5c5";
        if (der.byteCompare(oid, XCOid.PolicySignkoreaBankInsur) == 0)
            return "\uc99d\uad8c/\ubcf4\ud5d8\uc6a9";
        if (der.byteCompare(oid, XCOid.PolicySignkoreaCreditCard) == 0)
            return "\uc2e0\uc6a9\uce74\ub4dc";
        if (der.byteCompare(oid, XCOid.PolicySignkoreaSilverPerson) == 0)
            return "\uc2e4\ubc84 \uac1c\uc778";
        if (der.byteCompare(oid, XCOid.PolicySigngatePubBiz) == 0)
            return "\ubc94\uc6a9\uae30\uc5c5";
        if (der.byteCompare(oid, XCOid.PolicySigngatePubPerson) == 0)
            return "\ubc94\uc6a9\uac1c\uc778";
        if (der.byteCompare(oid, XCOid.PolicySigngateBankPerson) == 0)
            return "\uc740\ud589\uac1c\uc778";
        if (der.byteCompare(oid, XCOid.PolicySigngateBankLow) == 0)
            return "\uc740\ud589\ubc95\uc778";
        if (der.byteCompare(oid, XCOid.PolicySigngateCreditCard) == 0)
            return "\uc2e0\uc6a9\uce74\ub4dc";
        return "\uc77c\ubc18\uc778\uc99d";
    }

    public String getIssuerOrg() throws UnsupportedEncodingException {
        return getOrg(issuerName);
    }

    public String getSubjectOrg() throws UnsupportedEncodingException {
        return getOrg(subjectName);
    }

    /**
     * Decodes the organization with the platform default charset and ignores encode, matching how
     * getDn writes o=.
     */
    public String getOrg(XCX501Name name) throws UnsupportedEncodingException {
        return new String(name.organization);
    }

    // der
    public byte[] getIssuerDer() {
        return issuerDer;
    }

    public byte[] getSubjectDer() {
        return subjectDer;
    }

    public byte[] getSerialNumberDer() {
        return serialNumberDer;
    }

    // san
    public byte[] getSubjectAltName() {
        return extensions.subjectAltName;
    }

    // the last 20 bytes of the subjectAltName
    public byte[] getVidMsg() {
        byte[] san = getSubjectAltName();
        byte[] return_data = new byte[20];

        // Source offset is length minus 20. A subjectAltName shorter than 20 bytes gives a
        // negative offset and arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(san, (san.length - 20), return_data, 0, return_data.length);

        return return_data;
    }
}
