/*
 * Reads tiles back from one .mapdata file. The constructor parses the base x, y, zoom and deepest
 * zoom from the file name and loads the offset header. loadTile turns a tile into a header slot,
 * finds where its bytes start and how long they are, and reads them through loadData.
 */
package com.zenberex.tools.maptiledump;

import java.io.File;
import java.io.RandomAccessFile;

public class MapTileDumpReader
{
	public static final String DumpFileSuffix=".mapdata";


	public MapTileDumpReader( File file )
	{
		if( !file.exists() )
			return;
		m_dumpFile = file;

		String fileName = file.getName();
		if( fileName.endsWith(DumpFileSuffix) )
		{
			fileName = fileName.substring(0,fileName.length()-DumpFileSuffix.length());
			// A name such as 3_5_14_16.mapdata yields base tile 3,5 at zoom 14 with tiles down to
			// zoom 16. Any other number of parts leaves the reader invalid.
			String[] list = fileName.split("_");
			if( list.length != 4 )
				return;
			m_x = Integer.parseInt(list[0]);
			m_y = Integer.parseInt(list[1]);
			m_zoom = Integer.parseInt(list[2]);
			m_zoom1 = Integer.parseInt(list[3]);

			int totalNum = TileUtil.getTileTotalNum(m_zoom,m_zoom1);
			if( totalNum < 0 )
			{
				System.err.println("error tile!");
				return;
			}


			m_tileOffsets = new int[totalNum];

			try
			{
				m_fileLength = (int)m_dumpFile.length();
				m_raf = new RandomAccessFile(m_dumpFile,"r");
				m_raf.seek(0);

				byte[] buff = new byte[totalNum*4];
				m_raf.read(buff);

				for( int i=0;i<totalNum;i++)
				{
					m_tileOffsets[i] = MmdUtil.readInt(buff,i*4);
				}

			}catch(Exception e )
			{
				e.printStackTrace();
			}

			m_isValid = true;
		}
	}

	public String getBaseTileId()
	{
		return m_x+"_"+m_y+"_"+m_zoom;
	}

	public boolean isValid()
	{
		return m_isValid;
	}

	public byte[] loadTile( int x,int y,int zoom )
	{
		try
		{
			if( zoom < m_zoom || zoom > m_zoom1)
				return null;

			int tileIndex = TileUtil.getTileIndex(m_x,m_y,m_zoom,x,y,zoom);

			if( tileIndex < 0 )
				return null;

			int dataPos = m_tileOffsets[tileIndex];
			int dataLen = 0;

			// Lengths are not stored. A tile ends where the next slot with a positive offset
			// begins, or at the end of the file. For example, offsets 1000, then 0, then 1921 give
			// a length of 921.
			if( dataPos > 0 )
			{
				int nextIndex = tileIndex+1; // 跳过没有存储数据的瓦片(0或负数)
				while( nextIndex < m_tileOffsets.length && m_tileOffsets[nextIndex] <= 0 )
					nextIndex++;

				if( nextIndex == m_tileOffsets.length ) // 最后一个有数据的瓦片
					dataLen = m_fileLength-dataPos;
				else
					dataLen = m_tileOffsets[nextIndex]-dataPos;

			}else // 负数位置指向一个空白瓦片的数据
			{
				// A value below -1, once negated, is the offset of a 921-byte tile. An offset of 0
				// or -1 means there is no data.
				if(dataPos < -1 )
				{
					dataPos = -dataPos;
					dataLen = 921;
				}else
					return null; // 该瓦片没有数据(-1)
			}


			if( dataPos > 0 && dataLen > 0 )
			{
				byte[] datas = loadData(dataPos,dataLen);

				// 如果只有四个字节，那么是另一个瓦片的索引
				if( datas.length == 4 )
				{
					int pos = MmdUtil.readInt(datas,0);
					datas = loadData(pos,921);
				}

				return datas;
			}
			else
				return null;
		}catch(Exception e )
		{
			e.printStackTrace();

			System.err.println("load datas "+x+","+y+","+zoom+" error:"+e.getMessage() );

			return null;
		}
	}

	private Object m_lock = new Object();

	private byte[] loadData( int pointer,int len )
	{
		// seek and read share one file pointer, so concurrent requests must not interleave.
		synchronized(m_lock)
		{
			try
			{
				m_raf.seek(pointer);

				byte[] buff = new byte[len];
				int ret = m_raf.read(buff);
				// A short read, such as one past the end of the file, gives null.
				if( ret != len )
					return null;
				else
					return buff;
			}catch(Exception e )
			{
				e.printStackTrace();

				return null;
			}
		}
	}

	public void closeFile()
	{
		if( m_raf != null )
		{
			try
			{
				m_raf.close();
				m_raf = null;
			}catch(Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}

	private int m_x = 0;
	private int m_y = 0;
	private int m_zoom = 0;
	private int m_zoom1 = 0;

	private int m_tileOffsets[] = null;

	private File m_dumpFile = null;
	private boolean m_isValid = false;

	private RandomAccessFile m_raf = null;
	private int m_fileLength = 0;
}
