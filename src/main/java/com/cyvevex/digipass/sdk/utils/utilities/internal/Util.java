/*
 * Converts between byte arrays and uppercase hexadecimal strings, checks whether strings hold only
 * decimal or hexadecimal digits, and zeroes byte arrays. The digit checks count null and empty
 * input as valid, and the byte check also treats an all-zero array as empty.
 */
package com.cyvevex.digipass.sdk.utils.utilities.internal;

import java.util.Arrays;

public class Util {

	public static String bytesToHexa(byte[] data) {
		if(data == null) {
			return null;
		}
		StringBuilder bufferHex = new StringBuilder();
		String hex;
		// Each byte is masked to 0..255 and padded to two digits, so byte -1 gives "ff" and byte
		// 10 gives "a", then "0a"; the final uppercasing yields "FF" and "0A".
		for(byte b : data) {
			hex = Integer.toHexString(0xFF & b);
			if(hex.length() == 1){
				bufferHex.append('0');
			} 
			bufferHex.append(hex);
		}
		return bufferHex.toString().toUpperCase();
	}
	
	public static void resetBytesArray(byte[] data) {
		if(data != null) {
			Arrays.fill(data, (byte) 0);
		}
	}
	
	/**
	 * An array whose bytes are all zero also counts as empty.
	 */
	public static boolean isNullOrEmpty(byte[] array) {
		if(array == null || array.length == 0) {
			return true;
		}
		for (byte b : array) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	private static boolean isByteArrayDecimal(byte[] data) {
		if(isNullOrEmpty(data)) {
			return true;
		}
		for(byte b : data) {
			char c = (char) b;
			if (c<'0' || c>'9') {
				return false; 
			}
		}
		return true; 
	}
	
	public static boolean isDecimal(String str) {
		// The byte copy of the string is zeroed once it has been checked; null or empty input
		// passes.
		byte[] data = (str != null) ? str.getBytes() : null;
		boolean res = isByteArrayDecimal(data);
		resetBytesArray(data);
		return res;
	}
	
	private static boolean isNullOrEmpty(String string) {
		if(string == null || string.length()==0) {
			return true;
		}
		return false;
	}
	
	public static boolean isHexaDecimal(String str) {
		if(isNullOrEmpty(str)) {
			return true;
		}
		for(int i=0 ; i<str.length() ; i++) {
			char c = str.charAt(i);
			if (!((c>='0' && c<='9') ||(c>='A' && c<='F')||(c>='a' && c<='f'))) {
				return false; 
			}
		 }
		return true; 
	}
	
	public static byte[] hexaToBytes(String data) {
		if(data == null) {
			return null;
		}
		// An odd-length string loses its final character, since two characters make one byte.
		byte[] res = new byte[data.length()/2];
		hexaToBytes(data, res);
		return res;
	}
	
	private static void hexaToBytes(String data, byte[] output) {
		for (int i = 0; i < data.length()/2; i++) {
			// The high nibble is shifted by four and the low nibble added, so "1F" gives (1<<4)+15
			// = 31.
			output[i] = (byte)((charToByte(data.charAt(i*2)) << 4) + (charToByte(data.charAt(i*2+1)) & 0xFF));
		}
	}

	/**
	 * Letters are mapped by range with no check that they are hex digits.
	 */
	private static byte charToByte(char c) {
		if (c >= 'a') {
			return (byte) (c - 'a' + 10);
		} else if (c >= 'A') {
			return (byte) (c - 'A' + 10);
		} else {
			return (byte) (c - '0');
		}
	}
}
