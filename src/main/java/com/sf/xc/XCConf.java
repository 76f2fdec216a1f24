/*
 * Loads a configuration file into a byte buffer with '#' comments removed, then finds settings by
 * text search. xm_conf_load must run before either getter. Both getters take the first place the
 * key occurs anywhere in the buffer, the next '=' after it, skip spaces and tabs, and read a token
 * ending at a space, tab, CR or LF.
 */
package com.sf.xc;

import java.io.FileNotFoundException;
import java.io.IOException;

public class XCConf 
{
	/**
	 * Holds the comment-free text; 512 zero bytes until a file is loaded.
	 */
	byte[] con_list = new byte[512];

	/**
	 * Drops each '#' up to and including the next newline, e.g. "a=1 #x\nb=2" becomes "a=1 b=2";
	 * kept bytes pack to the front and the rest of the input-sized array stays zero.
	 */
	public void del_comment(byte[] con_list_load)
	{
		int i=0;
		int j=0;

		con_list = new byte[con_list_load.length];
		for(i=0; i < con_list_load.length; i++)
		{
			if( con_list_load[i] == '#' ){
				i++;
				while(i < con_list_load.length && con_list_load[i] != '\n') i++;
				continue;
			}
			else
			{
				con_list[j]=con_list_load[i];
				j++;
			}
		}
	}

	public int xm_conf_load(String conf_file) throws IOException, FileNotFoundException
	{
		byte[] con_list_load = null;
		con_list_load = XCUtil.readFile(conf_file);

		del_comment(con_list_load);
		return 1;
	}

	/**
	 * Throws when the key or a later '=' is missing; returns null for an empty value such as
	 * "key=\n" or "key=\r\n". Each char is stored as its low 8 bits.
	 */
	public byte [] xc_conf_get_str(String find_str) throws XCException
	{
        String con_list_str = new String(con_list);
        int remain_len = 0;
		int place = 0;
        int start_place = 0;
	
		place = con_list_str.indexOf(find_str);
		if( place == -1 )
			throw new XCException("not match!!");

        place = con_list_str.indexOf('=',place);
        if( place == -1 )
			throw new XCException("not match!!");

		char tok = ' ';
        place++;
        tok = con_list_str.charAt(place++);

        if(tok == '\n')
                return null;

		while(tok == ' ' || tok == '\t'){
			tok = con_list_str.charAt(place++);
		}
		// start_place marks the first value char; the count loop moves only place, and the copy
		// loop walks from start_place again.
		start_place = place - 1;
		tok = con_list_str.charAt(start_place);

		while(tok != '\r' && tok != '\n' && tok != ' ' && tok != '\t' )
		{
			place++;
			remain_len++;
			tok = con_list_str.charAt(place-1);
		}
        
		byte readByte[] = null;
		if(remain_len > 0)
		{
			 //malloc
			readByte = new byte[remain_len];

			int j=0;
			start_place++;
			tok = con_list_str.charAt(start_place-1);

			while(tok != '\r' && tok != '\n' && tok != ' ' && tok != '\t' )
			{
				readByte[j++] = (byte)tok;
				start_place++;
				tok = con_list_str.charAt(start_place-1);
			}
		}

		return readByte;
	}

	/**
	 * Unlike the string getter, a missing key gives -1 and a newline right after '=' gives 0; a
	 * value empty before '\r' reaches Integer.parseInt as "" and throws NumberFormatException.
	 */
	public int xc_conf_get_num(String find_str)
							throws XCException, NumberFormatException
	{
        String con_list_str = new String(con_list);
        int remain_len = 0;
        byte readByte[] = null;
		int place = 0;
        int start_place = 0;
	
		place = con_list_str.indexOf(find_str);
		if( place == -1 )
			return -1;

        place = con_list_str.indexOf("=",place);
        if( place == -1 )
			throw new XCException("not match!!");

		char tok = ' ';
        place++;
        tok = con_list_str.charAt(place++);

        if(tok == '\n')
                return 0;

		while(tok == ' ' || tok == '\t')
		{
			tok = con_list_str.charAt(place++);
		}


		start_place = place - 1;
		tok = con_list_str.charAt(start_place);

		while(tok != '\r' && tok != '\n' && tok != ' ' && tok != '\t' )
		{
			remain_len++;
			place++;
			tok = con_list_str.charAt(place-1);
		}


         //malloc
                readByte = new byte[remain_len];

                int j=0;

                start_place++;
                tok = con_list_str.charAt(start_place-1);

                while(tok != '\r' && tok != '\n' && tok != ' ' && tok != '\t' )
		{
                 readByte[j++] = (byte)tok;
                 start_place++;
                 tok = con_list_str.charAt(start_place-1);
            }

        String readByteStr = new String(readByte);


       return Integer.parseInt( readByteStr );
	}
}
