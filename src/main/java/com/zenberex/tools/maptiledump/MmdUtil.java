/*
 * Packs and unpacks little-endian 32-bit and 16-bit integers in streams and byte arrays, as used
 * for the .mapdata header and tile pointers. Failures are printed rather than thrown, so callers
 * carry on after a failed write.
 */
package com.zenberex.tools.maptiledump;

import java.io.IOException;
import java.io.OutputStream;

public class MmdUtil
{
	public final static int UNKNOWN=-1;
	public final static int PF=0;
	public final static int LF=1;
	public final static int RF=2;
	public final static int AF=3;

	public static void writeInt( OutputStream bos,int v )
	{
		try
		{
			// The lowest byte goes first, so 1921 is written as 0x81, 0x07, 0x00, 0x00.
			bos.write((v >>>  0) & 0xFF);
			bos.write((v >>>  8) & 0xFF);
			bos.write((v >>> 16) & 0xFF);
			bos.write((v >>> 24) & 0xFF);
		}catch(Exception e )
		{
			e.printStackTrace();
		}
	}

	public static void writeInt( byte[] datas,int pos,int v )
	{
		try
		{
			// This writes four bytes from pos. If the array is too short, the bytes before the end
			// stay written and the error is printed.
			datas[pos++]=(byte)((v >>>  0) & 0xFF);
			datas[pos++]=(byte)((v >>>  8) & 0xFF);
			datas[pos++]=(byte)((v >>> 16) & 0xFF);
			datas[pos++]=(byte)((v >>> 24) & 0xFF);
		}catch(Exception e )
		{
			e.printStackTrace();
		}
	}

	public static void writeShortInt( OutputStream bos,int v )
	{
		try
		{
			bos.write((v >>>  0) & 0xFF);
			bos.write((v >>>  8) & 0xFF);
		}catch(Exception e )
		{
			e.printStackTrace();
		}
	}

	public static void writeByte( OutputStream bos,int v )
	{
		try
		{
			bos.write(v);
		}catch(Exception e )
		{
			e.printStackTrace();
		}
	}

	public static void writeShortInt( byte[] datas,int pos,int v )
	{
		try
		{
			datas[pos++]=(byte)((v >>>  0) & 0xFF);
			datas[pos++]=(byte)((v >>>  8) & 0xFF);
		}catch(Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public static int readInt( byte[] datas,int pos) throws IOException {

		// Java bytes are signed. Adding 256 restores the range 0 to 255, so 0x81 reads as 129
		// rather than -127.
		int ch1 = datas[pos++];
		if( ch1 < 0 )
			ch1 += 256;

		int ch2 = datas[pos++];
		if( ch2 < 0 )
			ch2 += 256;

		int ch3 = datas[pos++];
		if( ch3 < 0 )
			ch3 += 256;

		int ch4 = datas[pos++];
		if( ch4 < 0 )
			ch4 += 256;

		return( (ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24) );
	}


	public static short readShortInt( byte[] datas,int pos) throws IOException
	{
		int ch1 = datas[pos++];
		if( ch1 < 0 )
			ch1 += 256;

		int ch2 = datas[pos++];
		if( ch2 < 0 )
			ch2 += 256;

		// The cast to short makes values of 32768 and above come back negative.
		return (short)( (ch1 << 0) + (ch2 << 8) );
	}
}
