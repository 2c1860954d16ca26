// Stand-in for the app's HTTP servers: the configuration server (rchat_ad_adult.php), the report
// server (chatadult_report_bad.php) and the chat server's photo URL (chat-img/image.php). The app's
// URLs stay as written; http.proxyHost/http.proxyPort point them here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebServer {
	private final HttpServer server;
	private final StandInServers servers;

	public WebServer(int port, StandInServers servers) throws IOException {
		this.servers = servers;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Form fields as the app writes them: name=value pairs joined by '&', not encoded. */
	static Map<String, String> fields(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return fields;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), "EUC-KR"));
		if (path.endsWith("/rchat_ad_adult.php"))
			answer(exchange, 200, "text/xml; charset=utf-8", configuration(form).getBytes(StandardCharsets.UTF_8));
		else if (path.endsWith("/chatadult_report_bad.php") && form.containsKey("partner") && form.containsKey("rank")) {
			servers.report(form.getOrDefault("from", ""), form.get("partner"), form.get("rank"));
			answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
		} else if (path.endsWith("/chat-img/image.php")) {
			Map<String, String> query = fields(String.valueOf(exchange.getRequestURI().getRawQuery()));
			byte[] photo = servers.chatPort.equals(query.get("port")) ? servers.chat.photo(query.get("surl")) : null;
			if (photo != null)
				answer(exchange, 200, "image/jpeg", photo);
			else
				answer(exchange, 404, "text/plain", new byte[0]);
		} else
			answer(exchange, 404, "text/plain", new byte[0]);
	}

	private String configuration(Map<String, String> form) {
		String me = form.getOrDefault("me", "");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>");
		tag(xml, "server", servers.chatHost);
		tag(xml, "port", servers.chatPort);
		tag(xml, "last", servers.latest);
		tag(xml, "adloc", servers.adloc);
		tag(xml, "ad", servers.ad);
		tag(xml, "ad2", servers.ad2);
		tag(xml, "waitad", servers.waitad);
		tag(xml, "delayad", servers.delayad);
		tag(xml, "rating", servers.rating);
		if (!servers.working.isEmpty())
			tag(xml, "working", servers.working);
		tag(xml, "invalid", me.isEmpty() ? "Y" : "N");
		String rank = servers.averageRank(me);
		tag(xml, "bad", !rank.equals("0") && Float.parseFloat(rank) < 2 ? "Y" : "N");
		return xml.append("</config>").toString();
	}

	private static void tag(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>')
				.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}

	private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
