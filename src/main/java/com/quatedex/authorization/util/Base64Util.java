package com.quatedex.authorization.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class Base64Util {

    public static String encoder(String str){
        BASE64Encoder encoder = new BASE64Encoder();
        return encoder.encode(str.getBytes());
    }

    public static String decoder(String str){
        try {
            return URLDecoder.decode(new String(decoderToByte(str),"UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

    }

    public static String encoder(byte[] b){
        BASE64Encoder encoder = new BASE64Encoder();
        return encoder.encode(b);
    }

    public static byte[] encoderToByte(String str){
        return encoder(str).getBytes();
    }

    public static byte[] decoderToByte(String str){
        BASE64Decoder decoder = new BASE64Decoder();
        byte[] bytes = null;
        try {
            bytes =  decoder.decodeBuffer(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static void encoder(InputStream in,OutputStream out){
        BASE64Encoder encoder = new BASE64Encoder();
        try {
            encoder.encodeBuffer(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void decoder(InputStream in,OutputStream out){
        BASE64Decoder decoder = new BASE64Decoder();
        try {
            decoder.decodeBuffer(in,out);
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
