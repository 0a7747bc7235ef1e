/*
 * Wraps the java.util.Base64 MIME coder. Encoding splits output into 76-character lines joined by
 * '\n'; decoding skips line breaks and other characters outside the alphabet. encoder(String) uses
 * the platform default charset. decoder(String) reads the bytes as UTF-8 and then URL-decodes
 * them. The stream variants load the whole input into memory and print IOExceptions instead of
 * throwing them.
 */
package com.quatedex.authorization.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Base64;

public class Base64Util {

    private static final Base64.Encoder ENCODER = Base64.getMimeEncoder(76, new byte[]{'\n'});

    public static String encoder(String str){
        return ENCODER.encodeToString(str.getBytes());
    }

    public static String decoder(String str){
        try {
            // URL decoding turns '+' into a space and unescapes "%xx" sequences in the decoded
            // text.
            return URLDecoder.decode(new String(decoderToByte(str),"UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

    }

    public static String encoder(byte[] b){
        return ENCODER.encodeToString(b);
    }

    public static byte[] encoderToByte(String str){
        return encoder(str).getBytes();
    }

    public static byte[] decoderToByte(String str){
        return Base64.getMimeDecoder().decode(str);
    }

    public static void encoder(InputStream in,OutputStream out){
        try {
            out.write(ENCODER.encode(in.readAllBytes()));
            // A newline follows the encoded data even when the input is empty.
            out.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void decoder(InputStream in,OutputStream out){
        try {
            out.write(Base64.getMimeDecoder().decode(in.readAllBytes()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static void main(String[] arg0) {
    	String str = "00:50:56:BD:7F:4C";
    	String ec = Base64Util.encoder(str);
    	String dc = Base64Util.decoder(ec);
    	
    	System.out.println(ec);
    	System.out.println(dc);
    }
}
