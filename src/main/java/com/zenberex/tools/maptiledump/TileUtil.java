/*
 * Counts tiles and locates a tile's slot within the pyramid of levels below a base tile.
 */
package com.zenberex.tools.maptiledump;

public class TileUtil
{
	private static int MaxZoom = 9;

	private static int[] m_totalLevelNum = new int[MaxZoom+2];

	static
	{
		// Entry k is the number of tiles in the first k levels (1 + 4 + ... + 4^(k-1)). That is
		// also the index where level k starts.
		m_totalLevelNum[1] = 1;
		m_totalLevelNum[2] = 5;
		m_totalLevelNum[3] = 21;
		m_totalLevelNum[4] = 85;
		m_totalLevelNum[5] = 341;
		m_totalLevelNum[6] = 1365;
		m_totalLevelNum[7] = 5461;
		m_totalLevelNum[8] = 21845;
		m_totalLevelNum[9] = 87381;
		m_totalLevelNum[10] = 349525;
	}

	public static int getTileTotalNum( int basezoom,int zoom )
	{
		int thez = zoom-basezoom;

		// The result covers levels 0 through thez. If zoom equals basezoom, it returns -2.
		if( thez > 0 && thez <= MaxZoom )
			return m_totalLevelNum[thez+1];
		else
			return -2;
	}

	public static int getTileIndex( int basex,int basey,int basezoom,int x,int y,int zoom )
	{
		int thez = zoom-basezoom;

		if( thez < 0 || thez > MaxZoom )
		{
			return -2;
		}

		int edgeNum = 1<<thez;

		int thex = x-basex*edgeNum;
		int they = y-basey*edgeNum;

		if( thex < 0 || thex >= edgeNum || they < 0 || they >= edgeNum )
			return -1;

		// In the example base (3,5,14) with tile (13,21,16), thex and they are both 1, so the
		// index is 1*4 + 1 + 5 = 10.
		int index = thex*edgeNum+they+m_totalLevelNum[thez];

		return index;
	}

	public static String getBaseTileId( int x,int y,int zoom,int baseZoom )
	{
		int thez = zoom-baseZoom;

		int edgeNum = 1<<thez;

		// Integer division maps a tile to its ancestor, so (13,21,16) with base zoom 14 gives
		// 3_5_14.
		int baseX = x/edgeNum;
		int baseY = y/edgeNum;

		return baseX+"_"+baseY+"_"+baseZoom;
	}
}
