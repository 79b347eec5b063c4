/*
 * Produces lowercase hex MD5 digests of files and strings. md5sum hashes through one shared
 * MessageDigest created in the static block, while getFileMD5String makes its own digest and
 * streams the file through a DigestInputStream. Failures are swallowed, and the file hash then
 * comes back null.
 */
package com.gardenix.utils;

import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	protected static char hexDigits[] = { '0', '1', '2', '3', '4','5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	protected static MessageDigest digest = null;
	
	static{
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	private static String bytesToHex(byte bytes[]) {
		return bytesToHexRange(bytes, 0, bytes.length);
	}

	private static String bytesToHexRange(byte bytes[], int from, int to) {
		StringBuffer stringbuffer = new StringBuffer(to * 2);
		for (int i = from; i < from + to; i++)
			appendHexByte(bytes[i], stringbuffer);

		return stringbuffer.toString();
	}

	private static void appendHexByte(byte b, StringBuffer stringbuffer) {
		// Each byte becomes two characters, high nibble first; masking before the shift keeps the
		// sign bit out, so byte -1 (0xff) gives "ff".
		char c1 = hexDigits[(b & 0xf0) >> 4];
		char c2 = hexDigits[b & 0xf];
		stringbuffer.append(c1);
		stringbuffer.append(c2);
	}

	public static String getFileMD5String(String filePath) {
		String fileMD5 = null;
		DigestInputStream din = null;
	    FileInputStream file = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			file = new FileInputStream(filePath);
			din = new DigestInputStream(file, md5);
			
			byte[] buffer = new byte[1024 * 256];
			while (din.read(buffer) > 0);
			
			md5 = din.getMessageDigest();
			byte[] result = md5.digest();
			fileMD5 = bytesToHex(result);
		} catch (Exception e) {
		} finally {
			// Either stream is null if opening failed; the catch blocks absorb that, and both
			// closes are attempted.
			try {
				din.close();
			} catch (Exception e) {
			}
			try {
				file.close();
			} catch (Exception e) {
			}
		}

		return fileMD5;

	}
	
	/**
	 * Same hex mapping as appendHexByte; output is twice the input length, so a 16-byte MD5 gives
	 * 32 characters.
	 */
	public static String md5ToHexString(byte[] bb) {
		StringBuilder sb = new StringBuilder(bb.length * 2);
		int i;
		for (i = 0; i < bb.length; i++) {
			sb.append(hexDigits[(bb[i] & 0xF0) >>> 4]);
			sb.append(hexDigits[bb[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static synchronized String md5sum(String msg) {
		byte[] bb;
		String s = "";
		try {			
			// This uses the shared digest, and digest() resets it for the next call; the method is
			// synchronized so calls from several threads do not mix their input. Returns "" if
			// hashing throws.
			digest.update(msg.getBytes());

			bb = digest.digest();
			s = md5ToHexString(bb);
		} catch (Exception e) {
		}
		return s;
	}
}
