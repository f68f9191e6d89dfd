/*
 * Fetches single tiles from the local tile service and, when a tile is exactly 921 bytes, computes
 * its MD5 with the same check MapTileDump uses to spot repeated tiles. The digest is discarded.
 */
package com.zenberex.tools.maptiledump;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

public class TestMd5
{
    public TestMd5( int x,int y,int zoom )
    {
        try
		{
			String webPath = "http://127.0.0.1:8080/map/mt?x=" + x + "&y=" + y
					+ "&zoom=" + zoom + "&dataset=" + "nj";

			if (webPath != null) 
			{

				URL url = new URL(webPath);
				BufferedInputStream bis = new BufferedInputStream(url
						.openStream());

				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				int ch = bis.read();
				while (ch != -1) 
				{
					baos.write(ch);
					ch = bis.read();
				}
				
				if (ch == -1) 
				{
					byte[] datas = baos.toByteArray();

					// 检查是否为空白瓦片
					if (baos.size() == 921) 
					{
						MD5Sum.getByteArrayMD5Sum(datas);
					}
				}
			}
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void main( String[] args)
    {
        // Each call makes its own request. A failure is printed, and the next call still runs.
        new TestMd5(54350,26638,16);
        new TestMd5(3396,1667,12);
    }
}
