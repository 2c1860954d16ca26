// Stand-in for the chat server: the app's TCP line protocol. ADD queues a user and answers its id
// (DEVICE); two users whose partner-sex wishes fit each other are paired (PARTNER, START to both and
// to everyone still waiting, RATING from the ranks reported, a notice with the partner's profile);
// text lines go to the partner; a photo header is answered OK, its bytes are kept for the photo URL
// and the #2#2#2# line goes to both; REQ asks for a partner again; RESET or a closed connection
// ends the room with END to the partner.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {
	private final ServerSocket serverSocket;
	private final StandInServers servers;
	private final List<Client> waiting = new ArrayList<>();
	private final List<Client> clients = new ArrayList<>();
	private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
	private int guests;

	public ChatServer(int port, StandInServers servers) throws IOException {
		this.servers = servers;
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::accept, "chat-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	public byte[] photo(String name) {
		return name == null ? null : photos.get(name);
	}

	/** Closes the server and every connection, as a server that goes away does. */
	public synchronized void stop() {
		try {
			serverSocket.close();
			for (Client client : clients)
				client.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void accept() {
		try {
			while (true) {
				Client client = new Client(serverSocket.accept());
				synchronized (this) {
					clients.add(client);
				}
				Thread thread = new Thread(client, "chat-client");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException closed) {
			// stopped
		}
	}

	private synchronized void add(Client client, String[] fields) {
		waiting.remove(client);
		endRoom(client);
		client.id = fields.length > 1 && !fields[1].isEmpty() ? fields[1] : "guest" + (++guests);
		client.sex = fields.length > 2 ? fields[2] : "";
		client.age = fields.length > 3 ? fields[3] : "";
		client.language = fields.length > 4 ? fields[4] : "";
		client.partnerSex = fields.length > 5 ? fields[5] : "A";
		client.send("DEVICE##0##" + client.id);
		waiting.add(client);
		match(client);
	}

	private static boolean wants(Client client, Client other) {
		return client.partnerSex.equals("A") || client.partnerSex.equals(other.sex);
	}

	private synchronized void match(Client client) {
		if (!waiting.contains(client))
			return;
		for (Client other : waiting) {
			if (other != client && wants(client, other) && wants(other, client)) {
				waiting.remove(client);
				waiting.remove(other);
				client.partner = other;
				other.partner = client;
				String start = "START##0##" + other.id + "##1##" + client.id;
				for (Client one : new Client[] { other, client }) {
					one.send("PARTNER##0##" + one.partner.id);
					one.send(start);
					one.send("RATING##0##" + servers.averageRank(one.id) + "##1##" + servers.averageRank(one.partner.id)
							+ "##2##" + (servers.hasReported(one.id, one.partner.id) ? "N" : "Y"));
					one.send("#9#9#9#" + one.partner.sex + ", " + one.partner.age + ", " + one.partner.language);
				}
				for (Client other2 : waiting)
					other2.send(start);
				return;
			}
		}
	}

	private synchronized void endRoom(Client client) {
		if (client.partner != null) {
			client.partner.send("END##0##");
			client.partner.partner = null;
			client.partner = null;
		}
	}

	private synchronized void relay(Client client, String line) {
		if (client.partner != null)
			client.partner.send(line);
	}

	private void photo(Client client, String line) throws IOException {
		int length = Integer.parseInt(line.substring(line.indexOf("#4#5#6#") + 7).trim());
		client.send("OK");
		byte[] bytes = client.in.readNBytes(length);
		if (bytes.length < length)
			throw new IOException("photo cut short");
		String name;
		synchronized (this) {
			name = photos.size() + 1 + ".jpg";
			photos.put(name, bytes);
		}
		String shown = client.id + "#2#2#2#" + line.substring(line.indexOf("#7#8#9#") + 7);
		shown = shown.substring(0, shown.indexOf("#4#5#6#") + 7) + name;
		client.send(shown);
		relay(client, shown);
	}

	private void handle(Client client, String line) throws IOException {
		if (line.startsWith("ADD##0##"))
			add(client, line.split("##[0-9A-D]##", -1));
		else if (line.startsWith("REQ##0##"))
			match(client);
		else if (line.startsWith("RESET##0##"))
			endRoom(client);
		else if (line.contains("#7#8#9#") && line.contains("#4#5#6#"))
			photo(client, line);
		else if (line.contains("#1#2#3#") && line.contains("#4#5#6#"))
			relay(client, line);
	}

	private class Client implements Runnable {
		final Socket socket;
		final InputStream in;
		final PrintWriter out;
		String id = "";
		String sex = "";
		String age = "";
		String language = "";
		String partnerSex = "A";
		Client partner;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		}

		void send(String line) {
			out.println(line);
		}

		/** A line of UTF-8 read byte by byte, so that the photo bytes after it stay in the stream. */
		String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != '\n') {
				if (b < 0)
					return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
				if (b != '\r')
					line.write(b);
			}
			return line.toString(StandardCharsets.UTF_8);
		}

		public void run() {
			try {
				String line;
				while ((line = readLine()) != null)
					handle(this, line);
			} catch (IOException | RuntimeException e) {
				// the connection ends
			} finally {
				synchronized (ChatServer.this) {
					waiting.remove(this);
					endRoom(this);
					clients.remove(this);
				}
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
