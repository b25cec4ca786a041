/*
 * XORs every byte with a shared key into a new array, so scrambling twice restores the input. A
 * null input returns null and an empty array is returned as is.
 */
package com.fensabex.absint;

import org.apache.log4j.Logger;

public class ScrambleBytes {

	public static byte key=(byte)0xa7;
	
	public static byte[] scramble(byte[] _buffer) {
		if (_buffer == null){
			return null;
		}
		if (_buffer.length > 0){
			byte[] scrambled = new byte[_buffer.length];

			for (int i = 0;i< _buffer.length;i++) {
				scrambled[i] = (byte) (_buffer[i] ^ key);
			}
			return scrambled;
		} else {
			if (Absint.bVerbose){
				Logger.getRootLogger().error("could not scramble data");
			}
			return _buffer;
		}
	}
}
