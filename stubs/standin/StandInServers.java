// Stand-in for the servers that the app talks to, in one process: the configuration and report
// servers and the chat server's photo URL (WebServer, plain HTTP that the app reaches through a
// proxy setting) and the chat server itself (ChatServer, the TCP line protocol).
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StandInServers {
	/** What the configuration server hands out; the chat host and port default to the chat server here. */
	public volatile String chatHost = "127.0.0.1";
	public volatile String chatPort;
	public volatile String latest = "0";
	public volatile String adloc = "";
	public volatile String ad = "";
	public volatile String ad2 = "";
	public volatile String waitad = "0";
	public volatile String delayad = "0";
	public volatile String rating = "Y";
	public volatile String working = "";

	/** Each report: from, partner, rank. */
	public final List<String[]> reports = new ArrayList<>();

	public final ChatServer chat;
	public final WebServer web;

	public StandInServers(int webPort, int chatPort) throws IOException {
		chat = new ChatServer(chatPort, this);
		web = new WebServer(webPort, this);
		this.chatPort = String.valueOf(chat.port());
	}

	public void stop() {
		web.stop();
		chat.stop();
	}

	/** The average rank that reports gave this user, "0" when none did. */
	public synchronized String averageRank(String user) {
		int sum = 0, count = 0;
		for (String[] report : reports)
			if (report[1].equals(user)) {
				sum += Integer.parseInt(report[2]);
				count++;
			}
		return count == 0 ? "0" : String.valueOf((float) sum / count);
	}

	public synchronized boolean hasReported(String from, String partner) {
		for (String[] report : reports)
			if (report[0].equals(from) && report[1].equals(partner))
				return true;
		return false;
	}

	public synchronized void report(String from, String partner, String rank) {
		reports.add(new String[] { from, partner, rank });
	}

	/**
	 * Starts the stand-ins until the process ends. Ports: -Dweb.port (8080), -Dchat.port (9090);
	 * what the configuration answers: -Dlast, -Dadloc, -Dwaitad, -Ddelayad, -Drating, -Dworking.
	 */
	public static void main(String[] args) throws IOException {
		StandInServers servers = new StandInServers(Integer.getInteger("web.port", 8080), Integer.getInteger("chat.port", 9090));
		servers.latest = System.getProperty("last", servers.latest);
		servers.adloc = System.getProperty("adloc", servers.adloc);
		servers.waitad = System.getProperty("waitad", servers.waitad);
		servers.delayad = System.getProperty("delayad", servers.delayad);
		servers.rating = System.getProperty("rating", servers.rating);
		servers.working = System.getProperty("working", servers.working);
		System.out.println("Web stand-in on port " + servers.web.port() + " (the app's http.proxyPort), chat server on port " + servers.chatPort);
	}
}
