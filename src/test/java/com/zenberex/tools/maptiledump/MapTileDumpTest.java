/*
 * Tests a map tile dump end to end. A class-wide setup writes a blank tile and three tiles into a
 * temporary folder and serves them through TileServer. Each test then builds a dump in the working
 * directory and reads it back, either through MapTileDumpReader or through MapImageServlet with
 * mocked servlet objects. Both tests share the server and the folder. The second test moves the
 * dump file away, so each test must build its own dump before reading one.
 */
package com.zenberex.tools.maptiledump;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

import com.sun.net.httpserver.HttpServer;

import tileserver.TileServer;

public class MapTileDumpTest
{
	@ClassRule
	public static TemporaryFolder m_folder = new TemporaryFolder();

	private static HttpServer m_server = null;
	private static byte[] m_blank = null;
	// the base tile, one child at zoom 15 and the empty tile 54945,26771,16
	private static int[][] m_tiles = {{13736,6692,14},{27473,13385,15},{54945,26771,16}};
	/**
	 * Named from the arguments of MapTileDump(13736,6692,14,16). It is written to the working
	 * directory, not the temporary folder, so stopTileServer deletes it.
	 */
	private static File m_dumpFile = new File("13736_6692_14_16.mapdata");

	@BeforeClass
	public static void startTileServer() throws Exception
	{
		File nj = m_folder.newFolder("tiles","nj");
		// The blank is 921 bytes of value 7, so it cannot be mistaken for any test tile, whose
		// fill values are 1 to 3.
		m_blank = fill(921,7);
		Files.write(new File(nj,"blank.png").toPath(),m_blank);
		for( int i=0;i<m_tiles.length;i++)
		{
			// Tiles are laid out as dataset/Z/X/Y.png, the layout that TileServer looks up.
			File tileFile = new File(nj,m_tiles[i][2]+"/"+m_tiles[i][0]+"/"+m_tiles[i][1]+".png");
			tileFile.getParentFile().mkdirs();
			Files.write(tileFile.toPath(),tileData(i));
		}
		m_server = TileServer.start(new File(m_folder.getRoot(),"tiles"));
	}

	@AfterClass
	public static void stopTileServer()
	{
		m_server.stop(0);
		m_dumpFile.delete();
	}

	private static byte[] fill( int len,int v )
	{
		byte[] datas = new byte[len];
		Arrays.fill(datas,(byte)v);
		return datas;
	}

	private static byte[] tileData( int i )
	{
		// Tile i is 100+50*i bytes of value i+1: 100 bytes of 1, 150 bytes of 2 and 200 bytes of
		// 3.
		return fill(100+i*50,i+1);
	}

	@Test
	public void dumpStoresEachTileAndTheBlankOnce() throws Exception
	{
		// The test expects no file when the first and last zoom are equal.
		new MapTileDump(13736,6692,14,14);
		assertFalse(new File("13736_6692_14_14.mapdata").exists());

		new MapTileDump(13736,6692,14,16);
		MapTileDumpReader reader = new MapTileDumpReader(m_dumpFile);
		assertTrue(reader.isValid());
		int tileBytes = 0;
		for( int i=0;i<m_tiles.length;i++)
		{
			assertArrayEquals(tileData(i),reader.loadTile(m_tiles[i][0],m_tiles[i][1],m_tiles[i][2]));
			tileBytes += tileData(i).length;
		}
		int blankCount = 0;
		for( int z=14;z<=16;z++)
		{
			// edgeNum is 1, 2 and 4 for zooms 14 to 16, so the loops visit 1+4+16 = 21 tiles under
			// the base tile. Taking away the 3 stored files leaves 18 blanks.
			int edgeNum = 1<<(z-14);
			for( int x=13736*edgeNum;x<13737*edgeNum;x++)
			{
				for( int y=6692*edgeNum;y<6693*edgeNum;y++)
				{
					if( !new File(m_folder.getRoot(),"tiles/nj/"+z+"/"+x+"/"+y+".png").exists() )
					{
						assertArrayEquals(z+"/"+x+"/"+y,m_blank,reader.loadTile(x,y,z));
						blankCount++;
					}
				}
			}
		}
		reader.closeFile();
		assertEquals(18,blankCount);
		// The expected size is 84 + (100+150+200) + 921 + 17*4 = 1523. The blank's bytes count
		// once, and each of the other 17 blanks adds only 4 bytes.
		assertEquals(21*4+tileBytes+921+(blankCount-1)*4,m_dumpFile.length());

		// without a blank the other tiles fail to load; the stored tiles before them still read back
		File blankFile = new File(m_folder.getRoot(),"tiles/nj/blank.png");
		assertTrue(blankFile.delete());
		// This overwrites m_dumpFile. Without blank.png, TileServer answers 404 for each missing
		// tile. The blank is written back afterwards for the later checks and the other test.
		new MapTileDump(13736,6692,14,16);
		Files.write(blankFile.toPath(),m_blank);
		reader = new MapTileDumpReader(m_dumpFile);
		for( int i=0;i<m_tiles.length;i++)
		{
			assertArrayEquals(tileData(i),reader.loadTile(m_tiles[i][0],m_tiles[i][1],m_tiles[i][2]));
		}
		reader.closeFile();
	}

	@Test
	public void servletAnswersDumpedTilesAsPng() throws Exception
	{
		new MapTileDump(13736,6692,14,16);
		File webapp = m_folder.newFolder("webapp");
		File mapdata = new File(webapp,"WEB-INF/mapdata");
		mapdata.mkdirs();
		Files.move(m_dumpFile.toPath(),new File(mapdata,m_dumpFile.getName()).toPath());

		ServletConfig config = mock(ServletConfig.class);
		ServletContext context = mock(ServletContext.class);
		when(config.getServletContext()).thenReturn(context);
		// getRealPath("") resolves to the webapp folder, where WEB-INF/mapdata now holds the moved
		// dump.
		when(context.getRealPath("")).thenReturn(webapp.getPath());
		MapImageServlet servlet = new MapImageServlet();
		servlet.init(config);

		assertArrayEquals(tileData(0),get(servlet,"x","13736","y","6692","zoom","14","dataset","sd"));
		// The zoom may come as either "zoom" or "z".
		assertArrayEquals(tileData(1),get(servlet,"x","27473","y","13385","z","15","dataset","sd"));
		assertArrayEquals(m_blank,get(servlet,"x","27472","y","13384","z","15","dataset","sd"));
		// a place that no dump covers gets the empty tile
		assertArrayEquals(tileData(2),get(servlet,"x","1","y","2","zoom","16","dataset","sd"));
		// Zoom 13 lies below the dump's range, so nothing is written.
		assertNull(get(servlet,"x","6868","y","3346","zoom","13","dataset","sd"));
		assertNull(get(servlet,"x","13736","y","6692","zoom","14","dataset","nj"));
	}

	/**
	 * Params are name/value pairs; an odd count throws at params[i+1]. The method returns the
	 * bytes of the single write, or null when nothing was written. In both cases it checks that
	 * the image/png content type is set only when bytes are written.
	 */
	private byte[] get( MapImageServlet servlet,String... params ) throws Exception
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		for( int i=0;i<params.length;i+=2)
		{
			when(request.getParameter(params[i])).thenReturn(params[i+1]);
		}
		HttpServletResponse response = mock(HttpServletResponse.class);
		ServletOutputStream sos = mock(ServletOutputStream.class);
		when(response.getOutputStream()).thenReturn(sos);
		servlet.doGet(request,response);

		ArgumentCaptor<byte[]> captor = ArgumentCaptor.forClass(byte[].class);
		// atMost(1) also fails the test if the servlet writes more than once.
		verify(sos,atMost(1)).write(captor.capture());
		if( captor.getAllValues().isEmpty() )
		{
			verify(response,never()).setContentType(anyString());
			return null;
		}
		verify(response).setContentType("image/png");
		return captor.getValue();
	}
}
