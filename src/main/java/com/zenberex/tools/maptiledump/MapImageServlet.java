/*
 * Serves map tiles over HTTP at /tile from dump files under WEB-INF/mapdata. init builds the
 * shared MapTileDumpManager once at startup, but only when that folder exists. doGet parses the
 * tile coordinates and hands them to createTile, which asks the manager for the bytes and writes
 * them as a PNG with long-lived caching headers. Without the folder, getInstance returns null, so
 * each request ends in a printed exception and an empty body.
 */
package com.zenberex.tools.maptiledump;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "MapImageServlet", urlPatterns = {"/tile"},loadOnStartup=1)
public class MapImageServlet extends HttpServlet
{

    public MapImageServlet()
    {


    }

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        try
        {
            // When the folder cannot be resolved, the exception is only printed and the servlet
            // still starts without a manager.
            String realPath = servletConfig.getServletContext().getRealPath("");
            File WEBINFPath= new File(realPath,"WEB-INF");
            File mapDataPath = new File(WEBINFPath,"mapdata");
            if( mapDataPath.exists() )
            {
                MapTileDumpManager.initInstance(mapDataPath);
                System.err.println("load mapdata finished,load "+MapTileDumpManager.getInstance().getFileCount()+" file.");
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // 获取图象输出流对象
        ServletOutputStream sos = response.getOutputStream();
        // -1 marks a parameter that was not sent. A zoom of -1 is below 14, so the manager returns
        // null and nothing is written.
        int x = -1;
        int y = -1;
        int zoom = -1;
        String datasetName = null;
        try {
            String strX = request.getParameter("x");
            if (strX != null) {
                x = Integer.parseInt(strX);
            }

            String strY = request.getParameter("y");
            if (strY != null) {
                y = Integer.parseInt(strY);
            }
			String strZoom = request.getParameter("zoom");
			if (strZoom != null) {
				zoom = Integer.parseInt(strZoom);
			}
			// When a "z" parameter is present, it overrides "zoom".
			strZoom = request.getParameter("z");
			if (strZoom != null) {
				zoom = Integer.parseInt(strZoom);
			}
			datasetName = request.getParameter("dataset");

			// Only the "sd" dataset is served. Any other name, or none, leaves the response empty.
			if ("sd".equals(datasetName)) {
				createTile(x, y, zoom,datasetName,sos,response);
			}
		}
		catch(Exception ex){
			// A non-numeric x, y or zoom lands here, and the client gets an empty response.
			ex.printStackTrace();
		}
	}

	public void createTile(int x, int y, int zoom,String datasetName,ServletOutputStream sos, HttpServletResponse response)
	{

		try{
			byte[] imageData = MapTileDumpManager.getInstance().loadTile(x,y,zoom);
			if( imageData != null )
			{
				// 设置响应头信息，告诉浏览器，响应的内容是png图片
				response.setContentType("image/png");

				// 设置响应头：缓存时间
				response.setHeader("Cache-Control", "public, max-age=15555555");
				// The whole tile is already in memory, so its exact length is known. A null tile
				// skips this block and leaves the response empty.
				response.setHeader("Content-Length",""+imageData.length);
				sos.write(imageData);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
