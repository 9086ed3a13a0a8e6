/*
 * Base64 text, standard and URL-safe, via java.util.Base64; plus a long packed into eight
 * big-endian bytes and back.
 */
package com.cyrelix.lib.core;

import java.util.Base64;

/**
 * Base64 text for bytes (JSON byte[] fields) and the web-safe form that JMUUID's keys use.
 */
public class JMBase64
{
	public static String encode(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String text)
	{
		return Base64.getDecoder().decode(text);
	}

	public static String encodeWebSafe(byte[] bytes, boolean padding)
	{
		Base64.Encoder encoder = Base64.getUrlEncoder();
		return (padding ? encoder : encoder.withoutPadding()).encodeToString(bytes);
	}

	public static byte[] decodeWebSafe(String text)
	{
		return Base64.getUrlDecoder().decode(text);
	}

	/** Big-endian, 8 bytes. */
	public static byte[] longToByte(long value)
	{
		byte[] bytes = new byte[8];
		// Fills from the last byte back, 8 bits per step: 258 (0x0102) ends ...00 01 02.
		for (int i = 7; i >= 0; i--, value >>>= 8)
		{
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	public static long byteToLong(byte[] bytes)
	{
		long value = 0;
		for (byte b : bytes)
		{
			// Bytes shift in unsigned; past 8 only the last 8 count, and an empty array gives 0.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}
