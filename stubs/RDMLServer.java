/*
 * Stand-in for the RDML server that RDMLCrawler and RDMLCrawlerOld read; it is not that server.
 * It serves the RDML documents (*.xml) of one folder on loopback, only as the crawlers call it:
 *   GET /rdml/list              a JSON array, one row a document: "RDId = <id>\nTitle = <title>\nVersion = <version>\nfolder = <folder>"
 *   GET /rdml/<id>/<version>    that document's XML, or 404
 * Start: java stubs/RDMLServer.java [port] [folder]    (8888 and stubs/rdml by default)
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RDMLServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
		File folder = new File(args.length > 1 ? args[1] : "stubs/rdml");
		HttpServer server = start(port, folder);
		System.out.println("RDML stand-in serving " + folder + " at http://localhost:" + server.getAddress().getPort() + "/rdml/");
	}

	/** port 0 takes a free port; the server's address tells which. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rdml/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/rdml/".length());
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
		Arrays.sort(files);

		StringBuilder list = new StringBuilder();
		byte[] body = null;
		for (File file : files) {
			byte[] xml = Files.readAllBytes(file.toPath());
			Element root = parse(xml);
			String id = root.getAttribute("id");
			String version = root.getAttribute("version");

			list.append(list.length() == 0 ? "[\"" : ",\"").append("RDId = ").append(id)
					.append("\\nTitle = ").append(root.getAttribute("title"))
					.append("\\nVersion = ").append(version)
					.append("\\nfolder = ").append(folder.getName()).append('"');
			if (path.equals(id + "/" + version)) {
				body = xml;
			}
		}
		if (path.equals("list")) {
			body = list.append(list.length() == 0 ? "[]" : "]").toString().getBytes(StandardCharsets.UTF_8);
		}

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", path.equals("list") ? "application/json; charset=UTF-8" : "application/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static Element parse(byte[] xml) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
