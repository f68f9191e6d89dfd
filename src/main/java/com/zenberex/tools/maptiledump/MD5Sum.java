/*
 * Hashes the given bytes with MD5 and returns the 16-byte digest as 32 lowercase hex characters,
 * two per byte.
 */
package com.zenberex.tools.maptiledump;

import java.security.MessageDigest;

public class MD5Sum
{
	public static String getByteArrayMD5Sum( byte[] datas ) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(datas);
		StringBuilder sb = new StringBuilder();

		for( int i=0;i<digest.length;i++)
		{
			sb.append(String.format("%02x",digest[i]));
		}
		return sb.toString();
	}
}
