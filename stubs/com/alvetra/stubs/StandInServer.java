// Stand-in for the app maker's servers, which cannot be had: the feed parser
// (parser.appbuilder.example), the CMS install count (cms.appbuilder.example), the payment server
// (payment.shopserver.example, billing: it refuses every call) and the GCM registrations URL
// (/api/registrations on the app.dat server). One HTTP server on port 80 of the address the hosts file gives (127.0.0.1); the app's host
// names reach it through the JVM option -Djdk.net.hosts.file=stubs/hosts.
// Start it with StandInServer.start().
package com.alvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInServer
{
	// one request as received
	public static class Request
	{
		public final String method;
		public final String host;
		public final String path; // path and query, as sent
		public final String body;

		Request(String method, String host, String path, String body)
		{
			this.method = method;
			this.host = host;
			this.path = path;
			this.body = body;
		}

		@Override
		public String toString()
		{
			return method + " " + host + path + " " + body;
		}
	}

	// every request received, in order
	public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	private static HttpServer server;

	public static synchronized void start() throws IOException
	{
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("parser.appbuilder.example"), 80), 0);
		server.createContext("/", StandInServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host != null && host.indexOf(':') >= 0)
			host = host.substring(0, host.indexOf(':'));
		URI uri = exchange.getRequestURI();
		String path = uri.getRawPath();
		String query = uri.getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(new Request(exchange.getRequestMethod(), host, query == null ? path : path + "?" + query, body));

		int status = 200;
		byte[] reply = new byte[0];
		if (path.equals("/caponate/feeds/parse.php"))
		{
			// the parser fetches the feed itself; a feed it cannot get or read is a bad gateway
			try
			{
				reply = parseFeed(getParameter(query, "feed"));
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			}
			catch (Exception e)
			{
				status = 502;
			}
		}
		else if ("payment.shopserver.example".equals(host))
		{
			// every payment call fails: PayPalManager reads any status but 200 as failure
			status = 402;
			reply = "{\"ACK\":\"Failure\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		else if ("cms.appbuilder.example".equals(host) && StandInServer.class.getResource("/cms" + path) != null)
		{
			// the builder's hosted files (feeds) come from the class path's cms folder
			reply = StandInServer.class.getResourceAsStream("/cms" + path).readAllBytes();
		}
		else if (path.equals("/api/registrations") || "cms.appbuilder.example".equals(host) && path.equals("/caponate/stats/download.php"))
		{
			// GCM registrations and the install count: recorded above, accepted
			status = 200;
		}
		else
		{
			status = 404;
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	static String getParameter(String query, String name)
	{
		for (String pair : query.split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0 && pair.substring(0, i).equals(name))
				return URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	// The reply ResourceFeed.load reads: short count, then per item (byte code, int32 length, UTF-8)
	// pairs ended by byte 0. Codes: 1 title, 2 date, 3 author, 5 content, 6 link.
	static byte[] parseFeed(String feedURL) throws Exception
	{
		URLConnection connection = new URL(feedURL).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document;
		try (InputStream in = connection.getInputStream())
		{
			document = factory.newDocumentBuilder().parse(in);
		}

		NodeList items = document.getElementsByTagNameNS("*", "item");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(items.getLength());
		for (int i = 0; i < items.getLength(); i++)
		{
			Element item = (Element) items.item(i);
			writeField(out, 1, getChildText(item, "title"));
			writeField(out, 2, getChildText(item, "pubDate", "date"));
			writeField(out, 3, getChildText(item, "author", "creator"));
			writeField(out, 5, getChildText(item, "encoded", "description"));
			writeField(out, 6, getChildText(item, "link"));
			out.writeByte(0);
		}
		out.close();
		return bytes.toByteArray();
	}

	// text of the first child element with one of the names (local names, in order of preference)
	static String getChildText(Element item, String... names)
	{
		for (String name : names)
		{
			for (Node node = item.getFirstChild(); node != null; node = node.getNextSibling())
			{
				if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()))
				{
					String text = node.getTextContent().trim();
					if (text.length() > 0)
						return text;
				}
			}
		}
		return null;
	}

	static void writeField(DataOutputStream out, int code, String value) throws IOException
	{
		if (value == null)
			return;
		byte[] b = value.getBytes(StandardCharsets.UTF_8);
		out.writeByte(code);
		out.writeInt(b.length);
		out.write(b);
	}
}
