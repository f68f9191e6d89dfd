// Stand-in for the map tile server (a map renderer elsewhere that can't be had here):
// answers GET /map/mt?x=X&y=Y&zoom=Z&dataset=D with the file FOLDER/D/Z/X/Y.png,
// or FOLDER/D/blank.png where that tile's file is missing, on 127.0.0.1:8080.
package tileserver;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class TileServer
{
	public static HttpServer start( final File folder ) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",8080),0);
		server.createContext("/map/mt",exchange ->
		{
			Map<String,String> params = new HashMap<String,String>();
			String query = exchange.getRequestURI().getQuery();
			if( query != null )
			{
				for( String pair : query.split("&") )
				{
					String[] kv = pair.split("=",2);
					params.put(kv[0],kv.length > 1 ? kv[1] : "");
				}
			}
			File datasetPath = new File(folder,""+params.get("dataset"));
			File tileFile = new File(datasetPath,params.get("zoom")+"/"+params.get("x")+"/"+params.get("y")+".png");
			if( !tileFile.isFile() )
				tileFile = new File(datasetPath,"blank.png");

			if( tileFile.isFile() )
			{
				byte[] datas = Files.readAllBytes(tileFile.toPath());
				exchange.getResponseHeaders().set("Content-Type","image/png");
				exchange.sendResponseHeaders(200,datas.length);
				OutputStream os = exchange.getResponseBody();
				os.write(datas);
				os.close();
			}else
			{
				exchange.sendResponseHeaders(404,-1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main( String[] args ) throws Exception
	{
		start(new File(args[0]));
		System.err.println("tile server on http://127.0.0.1:8080/map/mt, tiles from "+args[0]);
	}
}
