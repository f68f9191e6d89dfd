/*
 * Opens one MapTileDumpReader per valid .mapdata file in a folder, keyed by the base tile id taken
 * from the file name, and routes each tile request to the reader covering it. initInstance builds
 * the single shared instance, and getInstance returns it.
 */
package com.zenberex.tools.maptiledump;

import java.io.File;
import java.util.Hashtable;

public class MapTileDumpManager
{
	private Hashtable m_dumpHash = new Hashtable();
	private int m_fileCount = 0;

	private MapTileDumpManager( File path )
	{
		File[] files = path.listFiles();

		for( int i=0;i<files.length;i++)
		{
			if( files[i].isFile() && files[i].getName().endsWith(MapTileDumpReader.DumpFileSuffix))
			{
				MapTileDumpReader mtdr = new MapTileDumpReader(files[i]);
				if( mtdr.isValid())
				{
					// If two files share a base id, the later one in listFiles order replaces the
					// earlier one.
					m_dumpHash.put(mtdr.getBaseTileId(), mtdr);

					m_fileCount++;
				}
			}
		}

		// Field initialisers run before this body, so m_emptyTile is already set. If no file
		// covers that tile, the fallback stays null.
		m_emptyTileData = loadTile(m_emptyTile[0],m_emptyTile[1],m_emptyTile[2]);
	}

	public int getFileCount()
	{
		return m_fileCount;
	}

	private static MapTileDumpManager m_instance = null;
	public static MapTileDumpManager getInstance()
	{
		return m_instance;
	}
	public static void initInstance( File path )
	{
		if( m_instance == null )
			m_instance = new MapTileDumpManager(path);
	}

	private int[] m_emptyTile = {54945,26771,16};
	private byte[] m_emptyTileData = null;

	public byte[] loadTile(int x,int y,int zoom )
	{
		// Each tile is mapped to its zoom-14 ancestor, so only files whose base zoom is 14 are
		// ever found.
		if( zoom >= 14 )
		{
			String baseTileId = TileUtil.getBaseTileId(x, y, zoom, 14);
			MapTileDumpReader mtdr = (MapTileDumpReader)m_dumpHash.get(baseTileId);

			if( mtdr != null )
			{
				return mtdr.loadTile(x,y,zoom);
			}else
			{
				if( m_emptyTileData != null )
					return m_emptyTileData;
				else
					return null;
			}
		}
		else
			return null;
	}
}
