/*
 * Builds one .mapdata dump file for a base tile and all its descendants down to a deeper zoom,
 * fetching each tile from a local HTTP tile service. The constructor reserves a header with one
 * 4-byte offset per tile. It streams the tile bodies after that header while loadTile records each
 * offset in m_tileOffsets, then reopens the file and fills the header in. Repeated 921-byte tiles
 * are stored once.
 */
package com.zenberex.tools.maptiledump;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Hashtable;

public class MapTileDump {

	public MapTileDump(int x, int y, int zoom, int zoom1) {
		m_x = x;
		m_y = y;
		m_zoom = zoom;
		// getTileTotalNum returns -2 unless zoom1 is 1 to 9 levels deeper than zoom, and in that
		// case no file is written.
		int totalNum = TileUtil.getTileTotalNum(zoom, zoom1);
		if (totalNum < 0) {
			System.err.println("error tile!");
			return;
		}
		System.err.println("work tile:" + x + "_" + y + "_" + zoom);
		m_tileOffsets = new int[totalNum];
		File dumpFile = new File(x + "_" + y + "_" + zoom + "_" + zoom1
				+ MapTileDumpReader.DumpFileSuffix);

		try {
			m_bos = new BufferedOutputStream(new FileOutputStream(dumpFile));

			long t0 = System.currentTimeMillis();
			// This zero placeholder makes the first tile body start right after the header.
			// m_byteIndex then tracks the file offset of the next byte.
			m_bos.write(new byte[totalNum * 4]);
			m_byteIndex = totalNum * 4;

			// The loop order (level, then column, then row) matches TileUtil.getTileIndex, so
			// offsets grow with the index. This matters because the reader takes a tile's length
			// as the gap to the next stored offset.
			for (int z = zoom; z <= zoom1; z++) {
				int edgeNum = 1 << (z - zoom);

				for (int i = 0; i < edgeNum; i++) {
					int theX = x * edgeNum + i;

					for (int j = 0; j < edgeNum; j++) {
						int theY = y * edgeNum + j;
						loadTile(theX, theY, z, m_bos);
					}
				}
			}

			m_bos.flush();
			// The stream is closed before RandomAccessFile reopens the file, so every body is on
			// disk before the header is overwritten.
			m_bos.close();

			// 写入索引信息
			byte[] indexDatas = new byte[totalNum * 4];

			for (int i = 0; i < m_tileOffsets.length; i++) {
				MmdUtil.writeInt(indexDatas, i * 4, m_tileOffsets[i]);
			}

			RandomAccessFile raf = new RandomAccessFile(dumpFile, "rw");
			raf.seek(0);
			raf.write(indexDatas);
			raf.close();

			long t1 = System.currentTimeMillis();
			System.err.println("use time:" + (t1 - t0) + "ms");
			System.err.println("pure count:" + m_pureCount);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Hashtable m_pureTileHash = new Hashtable();
	int m_pureCount = 0;

	private void loadTile(int x, int y, int zoom, BufferedOutputStream bos) {
		try {
			int tileIndex = TileUtil.getTileIndex(m_x, m_y, m_zoom, x, y, zoom);
			String webPath = "http://127.0.0.1:8080/map/mt?x=" + x + "&y=" + y
					+ "&zoom=" + zoom + "&dataset=" + "nj";

			if (webPath != null) {
				// This is the offset where this tile will start. It is compared with m_byteIndex
				// afterwards to see whether anything was written.
				int tileByteIndex = m_byteIndex;

				URL url = new URL(webPath);
				BufferedInputStream bis = new BufferedInputStream(url
						.openStream());

				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				int ch = bis.read();
				while (ch != -1) {
					baos.write(ch);
					ch = bis.read();
				}

				if (ch != -1) {
					bos.write(baos.toByteArray());
					m_byteIndex += baos.size();
					while (ch != -1) {
						baos.write(ch);
						m_byteIndex++;
						ch = bis.read();
					}
				} else {
					byte[] datas = baos.toByteArray();

					// 检查是否为空白瓦片
					if (baos.size() == 921) {
						String md5 = MD5Sum.getByteArrayMD5Sum(datas);
						Integer pos = (Integer) m_pureTileHash.get(md5);

						if (pos == null) // 如果用MD5没有找到，说明为新的瓦片
						{
							bos.write(datas);
							m_byteIndex += datas.length;
							m_pureTileHash.put(md5, tileByteIndex);
						} else
							// 如果有了，那么存储相同的位置
						{
							MmdUtil.writeInt(bos, pos);
							m_byteIndex += 4;

							m_pureCount++;
						}
					} else {
						bos.write(datas);
						m_byteIndex += datas.length;
					}

				}

				if (m_byteIndex > tileByteIndex) {
					m_tileOffsets[tileIndex] = tileByteIndex;
				} else {
					// -1 marks an empty response. A fetch that throws leaves the slot at 0, and
					// the reader returns null for both.
					m_tileOffsets[tileIndex] = -1;

					System.err
							.println("error tile:" + x + "," + y + "," + zoom);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

			System.err.println("load " + x + "," + y + "," + zoom + " error!");
		}
	}

	private int m_x = 0;
	private int m_y = 0;
	private int m_zoom = 0;

	private int m_tileOffsets[] = null;

	private BufferedOutputStream m_bos = null;
	private int m_byteIndex = 0;

	public static void main(String[] args) {
		new MapTileDump(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				Integer.parseInt(args[2]), Integer.parseInt(args[3]));
	}
}
