/*
 * Computes the MD5 digest of a file or of a byte array and returns it as a 32-character lowercase
 * hexadecimal string. Both overloads feed the digest in chunks of up to 1024 bytes and share the
 * same hex formatting.
 */
package com.obvirio.epaper.file;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Sum {
    public static String getMd5CheckValue(String filename) throws IOException, NoSuchAlgorithmException {
        // Throws FileNotFoundException, an IOException, if the file cannot be opened; once opened,
        // the stream is closed in the finally block even if a read fails.
        FileInputStream fis = new FileInputStream(filename);
        byte[] dataBytes = new byte[1024];
        MessageDigest md = MessageDigest.getInstance("MD5");
        try {
            while (true) {
                int nread = fis.read(dataBytes);
                if (nread == -1) {
                    break;
                } else if (nread > 0) {
                    md.update(dataBytes, 0, nread);
                }
            }
        } finally {
            fis.close();
        }
        StringBuffer sb = new StringBuffer();
        byte[] mdbytes = md.digest();
        for (int i = 0; i < mdbytes.length; i++) {
            // Adding 256 forces three hex digits and substring(1) drops the leading 1,
            // zero-padding each byte: 0x0A gives 266, then "10a", then "0a".
            sb.append(Integer.toString((mdbytes[i] & 255) + 256, 16).substring(1));
        }
        return sb.toString();
    }

    public static String getMd5CheckValue(byte[] data) throws IOException, NoSuchAlgorithmException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        byte[] temp = new byte[1024];
        MessageDigest md = MessageDigest.getInstance("MD5");
        while (true) {
            int nread = bais.read(temp);
            if (nread == -1) {
                break;
            } else if (nread > 0) {
                md.update(temp, 0, nread);
            }
        }
        bais.close();
        StringBuffer sb = new StringBuffer();
        byte[] mdbytes = md.digest();
        for (int i = 0; i < mdbytes.length; i++) {
            sb.append(Integer.toString((mdbytes[i] & 255) + 256, 16).substring(1));
        }
        return sb.toString();
    }
}
