/*
 * Stand-in for the app's server, which cannot be had here. It speaks the protocol that
 * CommWriter and CommReader define, over TCP and over the HTTP gateway, and keeps its accounts
 * and sessions in memory:
 *   HTTP (port 80): the probe t.txt, registration (regUserReqEn*.xml), the session server and
 *   gateway lookups, the gateway's connect, data, keep-alive and disconnect, and fr.php events;
 *   TCP 18182: the reachability probe; TCP 18183: the sessions.
 * A session signs in with the handshake of CipherSession (the app's own class), then gets the
 * presence of every other account and relays IMs between signed-in users; two of them can hold a
 * voice session (dial, answer, hang up, busy), whose audio frames it relays.
 * Run: java -cp target/classes StandInServer
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	static final int PROBE_PORT = 18182;
	static final int SESSION_PORT = 0x4707;

	/** Accounts by user name: password and nickname. */
	final Map<String, String[]> accounts = new HashMap<String, String[]>();
	/** Signed-in sessions by user name. */
	final Map<String, Session> online = new HashMap<String, Session>();
	/** The services (other IM networks) offered: id and name; a twitter id starts with 7. */
	static final String[][] SERVICES = { { "msn", "MSN MESSENGER" }, { "gtalk", "GOOGLE TALK" }, { "icq", "ICQ" },
			{ "\u0007tw", "TWITTER" } };
	/** The channels offered: id, name, and the user name and password they need (none when null). */
	static final String[][] CHANNELS = { { "21", "Mail", "mailer", "letters" }, { "22", "Weather", null, null } };
	/** The channels each user is signed in to. */
	final Map<String, java.util.Set<String>> channels = new HashMap<String, java.util.Set<String>>();
	/** The service contacts every user gets: id and name; their pages are in pages.txt. */
	String[][] serviceContacts = { { "7", "News" } };
	/** Pages by "service page": ScreenData as the app parses it, one byte per char. */
	final Map<String, String> pages = new HashMap<String, String>();
	/** The services each user subscribed to. */
	final Map<String, java.util.Set<String>> subscriptions = new HashMap<String, java.util.Set<String>>();
	/** Gateway sessions by id. */
	final Map<Integer, Session> gateways = new HashMap<Integer, Session>();
	final Random random = new Random();
	/** Whether the TCP probe answers; without it the app takes the HTTP gateway. */
	volatile boolean tcpProbe = true;
	private int messageIndex = 0;

	/** Where registered accounts are kept between runs ("user password nick" lines); none in tests. */
	java.io.File accountsFile = null;

	public static void main(String[] args) throws IOException {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		StandInServer server = new StandInServer();
		server.accountsFile = new java.io.File("target/stand-in-accounts.txt");
		if (server.accountsFile.exists()) {
			for (String line : java.nio.file.Files.readAllLines(server.accountsFile.toPath())) {
				String[] fields = line.split(" ", 3);
				server.accounts.put(fields[0], new String[] { fields[1], fields[2] });
			}
		}
		server.start(httpPort);
		System.out.println("StandInServer: HTTP " + httpPort + ", probe " + PROBE_PORT + ", sessions " + SESSION_PORT);
	}

	void start(int httpPort) throws IOException {
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader("stubs/server/pages.txt"));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.startsWith("#")) {
				String[] fields = line.split(" ");
				byte[] bytes = new byte[fields[2].length() / 2];
				ByteUtils.fromHex(fields[2].toCharArray(), bytes, false);
				pages.put(fields[0] + " " + fields[1], new String(bytes, "ISO-8859-1"));
			}
		}
		in.close();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 16);
		http.createContext("/", this::serveHttp);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
		accept(new ServerSocket(PROBE_PORT), true);
		accept(new ServerSocket(SESSION_PORT), false);
	}

	private void accept(final ServerSocket server, final boolean probe) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					new Thread(() -> {
						try {
							if (probe && !tcpProbe) {
								socket.close();
							} else if (probe) {
								new DataInputStream(socket.getInputStream()).readFully(new byte[26]);
								// The reply comes in two parts, as it may over a network.
								socket.getOutputStream().write("OKPC".getBytes("ISO-8859-1"));
								socket.getOutputStream().flush();
								Thread.sleep(100);
								socket.getOutputStream().write("                    ".getBytes("ISO-8859-1"));
								socket.close();
							} else {
								final OutputStream out = socket.getOutputStream();
								new Session(socket.getInputStream()) {
									synchronized void send(byte[] data) throws IOException {
										out.write(data);
										out.flush();
									}

									void close() throws IOException {
										socket.close();
									}
								}.run();
							}
						} catch (IOException | InterruptedException e) {
							System.out.println("StandInServer: connection ended: " + e);
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(false);
		t.start();
	}

	// ---------------------------------------------------------------- HTTP

	private void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body;
		String type = "text/xml";
		try {
			if (path.endsWith("/t.txt")) {
				body = "t";
			} else if (path.contains("/regUserReqEn")) {
				body = register(path.charAt(path.indexOf("regUserReqEn") + 12), param(query, "data"));
			} else if (path.endsWith("/genGetServerAddress.xml")) {
				body = "<r group=\"1\" server=\"127.0.0.1:" + Integer.toHexString(SESSION_PORT) + "\"/>";
			} else if (path.endsWith("/genGetHttpGatewayA11.xml")) {
				body = "<r httpgw=\"127.0.0.1:" + ex.getLocalAddress().getPort() + "\"/>";
			} else if (path.endsWith("/getHttpGatewayConnect.xml")) {
				body = "<r status=\"1\" sessionid=\"" + openGateway() + "\"/>";
			} else if (path.endsWith("/postHttpGatewayData.xml") || path.endsWith("/getHttpGatewayKeepAlive.xml")) {
				Session gateway;
				synchronized (gateways) {
					gateway = gateways.get(Integer.valueOf(param(query, "sessionId")));
				}
				if (gateway == null) {
					body = "<r status=\"0\"/>";
				} else {
					type = "multipart/mixed";
					body = new String(gateway.exchange(readAll(ex.getRequestBody())), "ISO-8859-1");
				}
			} else if (path.endsWith("/getHttpGatewayDisconnect.xml")) {
				synchronized (gateways) {
					Session gateway = gateways.remove(Integer.valueOf(param(query, "sessionId")));
					if (gateway != null) {
						gateway.close();
					}
				}
				body = "<r status=\"3\"/>";
			} else if (path.endsWith("/fr.php")) {
				body = "<r status=\"1\"/>";
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
		} catch (RuntimeException e) {
			System.out.println("StandInServer: " + path + ": " + e);
			body = "<r status=\"0\"/>";
		}
		byte[] bytes = body.getBytes("ISO-8859-1");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	private static String param(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		throw new IllegalArgumentException("no " + name);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Registration, with the request encrypted under the application key: 'G' a new account,
	 * 'E' an existing one, '1' the account of an invitation (created unless it exists).
	 */
	String register(char kind, String hex) {
		byte[] data = new byte[(hex.length() + 1) / 2];
		ByteUtils.fromHex(hex.toCharArray(), data, false);
		CipherSession cipher = new CipherSession();
		cipher.loadKey();
		cipher.processBlocks(false, data.length, data);
		String request;
		try {
			request = new String(cipher.stripChecksum(data), "ISO-8859-1");
		} catch (Exception e) {
			return "<r status=\"failed\"/>";
		}
		String user = field(request, "usrID=");
		String password = field(request, "&password=");
		String nick = field(request, "&nick=");
		synchronized (accounts) {
			String[] account = accounts.get(user);
			if (kind == 'E') {
				if (account == null || !account[0].equals(password)) {
					return "<r error=\"Wrong credentials\"/>";
				}
				return "<r userID=\"" + user + "\" nickname=\"" + account[1] + "\"/>";
			}
			if (account != null && (kind == 'G' || !account[0].equals(password))) {
				String options = "";
				for (int i = 1; options.split(":").length < 3 || options.isEmpty(); i++) {
					if (!accounts.containsKey(user + i)) {
						options += (options.isEmpty() ? "" : ":") + user + i;
					}
				}
				return "<r optionalIDs=\"" + options + "\"/>";
			}
			accounts.put(user, new String[] { password, nick });
			System.out.println("StandInServer: registered " + user);
			if (accountsFile != null) {
				try {
					java.io.FileWriter out = new java.io.FileWriter(accountsFile, true);
					out.write(user + " " + password + " " + nick + "\n");
					out.close();
				} catch (IOException e) {
					System.out.println("StandInServer: accounts not kept: " + e);
				}
			}
			return "<r userID=\"" + user + "\" nickname=\"" + nick + "\"/>";
		}
	}

	private static String field(String request, String name) {
		int start = request.indexOf(name) + name.length();
		int end = request.indexOf('&', start);
		return request.substring(start, end < 0 ? request.length() : end);
	}

	private int openGateway() throws IOException {
		final PipedOutputStream upstream = new PipedOutputStream();
		final ByteArrayOutputStream downstream = new ByteArrayOutputStream();
		final PipedInputStream in = new PipedInputStream(upstream, 65536);
		final int id = 1 + random.nextInt(1000000);
		Session gateway = new Session(in) {
			synchronized void send(byte[] data) throws IOException {
				downstream.write(data);
				notifyAll();
			}

			/** Feeds a POST body in, then answers with what the session sent, waiting a moment for it. */
			synchronized byte[] exchange(byte[] request) throws IOException {
				if (request.length > 0) {
					upstream.write(request);
					upstream.flush();
				}
				long end = System.currentTimeMillis() + (request.length > 0 ? 500 : 2000);
				try {
					while (System.currentTimeMillis() < end && (downstream.size() == 0 || in.available() > 0)) {
						wait(50);
					}
				} catch (InterruptedException e) {
				}
				byte[] out = downstream.toByteArray();
				downstream.reset();
				return out;
			}

			void close() throws IOException {
				upstream.close();
			}
		};
		synchronized (gateways) {
			gateways.put(Integer.valueOf(id), gateway);
		}
		new Thread(gateway).start();
		return id;
	}

	// ---------------------------------------------------------------- sessions

	/** One client's session: reads its packets and answers them. */
	abstract class Session implements Runnable {
		private final DataInputStream in;
		private final CipherSession cipher = new CipherSession();
		private String user = null;
		private boolean signedIn = false;
		private int sessionId;
		/** Whether the presence, services and channels were sent ('K' asks for them once). */
		private boolean listed = false;
		/** The other party of this user's voice session, and whether it still rings here. */
		private Session peer = null;
		private boolean ringing = false;

		Session(InputStream in) {
			this.in = new DataInputStream(in);
		}

		abstract void send(byte[] data) throws IOException;

		abstract void close() throws IOException;

		byte[] exchange(byte[] request) throws IOException {
			throw new IOException("not a gateway session");
		}

		public void run() {
			try {
				byte[] hello = new byte[27];
				in.readFully(hello);
				if (hello[0] != 1) {
					throw new IOException("bad hello");
				}
				sendText("test");
				while (true) {
					packet(in.readUnsignedByte());
				}
			} catch (IOException e) {
				System.out.println("StandInServer: session of " + user + " ended: " + e);
			} finally {
				signOut();
			}
		}

		private void packet(int opcode) throws IOException {
			switch (opcode) {
			case 'Z': {
				int kind = in.readUnsignedByte();
				byte[] body = new byte[readShort()];
				in.readFully(body);
				if (kind == 'H') {
					handshake(body);
				} else if (kind == 'S') {
					secure(body);
				}
				break;
			}
			case 'c': {
				int kind = in.readUnsignedByte();
				in.readFully(new byte[kind == 'W' ? 3 : readShort()]);
				break;
			}
			case 'F':
				in.readUnsignedByte();
				break;
			case 'O':
				in.readUnsignedByte();
				answer();
				break;
			case 'K':
				in.readUnsignedByte();
				if (in.readUnsignedByte() == 1 && !listed) {
					listed = true;
					sendPresenceOfAll();
					sendServices();
					sendChannels();
				}
				break;
			case 'W':
				break;
			case 'H':
				hangup();
				break;
			case 'A': {
				byte[] flags = { in.readByte() };
				byte[] frame = new byte[6 + HeaderFields.getTypeIndex(flags) * HeaderFields.getTypeSize(flags)];
				frame[0] = 'A';
				frame[1] = flags[0];
				in.readFully(frame, 2, frame.length - 2);
				relayAudio(frame);
				break;
			}
			case 'M':
				in.readUnsignedByte();
				break;
			case 'I': {
				byte[] content = new byte[readInt()];
				in.readFully(content);
				relayMessage(new String(content, "ISO-8859-1"));
				break;
			}
			case 'i': {
				in.readUnsignedByte();
				in.readFully(new byte[in.readUnsignedByte()]);
				break;
			}
			case 'X': {
				in.readFully(new byte[readShort()]);
				break;
			}
			case 'U': {
				byte[] name = new byte[readInt()];
				in.readFully(name);
				subscribe(name[0], new String(name, 1, name.length - 1, "ISO-8859-1"));
				break;
			}
			case 'G': {
				byte[] name = new byte[in.readUnsignedByte()];
				in.readFully(name);
				findUser(new String(name, "ISO-8859-1"));
				break;
			}
			case 'm': {
				int kind = in.readUnsignedByte();
				byte[] body = new byte[kind == 'L' ? readInt() : readShort()];
				in.readFully(body);
				data(decrypt(body));
				break;
			}
			default:
				throw new IOException("unknown opcode " + opcode);
			}
		}

		private int readShort() throws IOException {
			return in.readUnsignedByte() | in.readUnsignedByte() << 8;
		}

		private int readInt() throws IOException {
			return readShort() | readShort() << 16;
		}

		/** The three handshake steps: the client's hello, its proof and its goodbye. */
		private void handshake(byte[] body) throws IOException {
			if (user == null) {
				user = new String(body, 8, body.length - 8, "ISO-8859-1");
				String[] account;
				synchronized (accounts) {
					account = accounts.get(user);
				}
				byte[] nonces = new byte[16];
				System.arraycopy(body, 0, nonces, 0, 8);
				byte[] answer = new byte[27];
				answer[0] = 4;
				for (int i = 0; i < 8; i++) {
					nonces[8 + i] = answer[1 + i] = (byte) random.nextInt();
				}
				sessionId = 1 + random.nextInt(0xFFFE);
				answer[9] = (byte) (sessionId >> 8);
				answer[10] = (byte) sessionId;
				// An unknown user gets a proof of a random password, which the client refuses.
				cipher.setNonces(nonces, account != null ? account[0] : Long.toString(random.nextLong()));
				System.arraycopy(cipher.proof('S'), 0, answer, 11, 16);
				sendPacket('Z', 'H', answer);
			} else if (!signedIn) {
				if (!java.util.Arrays.equals(body, cipher.proof('C'))) {
					throw new IOException("wrong proof from " + user);
				}
				cipher.startSession(sessionId);
				signedIn = true;
				Session previous;
				synchronized (online) {
					previous = online.put(user, this);
				}
				if (previous != null) {
					previous.close();
				}
				sendPacket('Z', 'H', new byte[] { 5 });
				announce("ONLINE");
				sendPresenceOfAll();
				System.out.println("StandInServer: " + user + " signed in");
			}
		}

		/** A dial ("D", a length, 1, the name): the callee is offered the session, or the caller hears busy. */
		private void dial(String name) throws IOException {
			Session callee;
			synchronized (online) {
				callee = online.get(name);
			}
			synchronized (StandInServer.this) {
				if (callee == null || callee == this || callee.peer != null || peer != null) {
					callee = null;
				} else {
					peer = callee;
					callee.peer = this;
					callee.ringing = true;
				}
			}
			if (callee == null) {
				sendText("SBD");
			} else {
				callee.sendText("SS\u0001" + user);
			}
		}

		/** The callee answers: both are connected. */
		private void answer() throws IOException {
			Session other;
			synchronized (StandInServer.this) {
				other = ringing ? peer : null;
				ringing = false;
			}
			if (other != null) {
				sendText("GE");
				other.sendText("GE");
			}
		}

		/** Either party ends the session (or refuses it): both are told it is down. */
		private void hangup() throws IOException {
			Session other;
			synchronized (StandInServer.this) {
				other = peer;
				if (other != null) {
					other.peer = null;
					other.ringing = false;
				}
				peer = null;
				ringing = false;
			}
			if (other != null) {
				sendText("SD");
				other.sendText("SD");
			}
		}

		/** An audio frame ('A', its size code, sequence, counter, the AMR data) goes on to the peer. */
		private void relayAudio(byte[] frame) throws IOException {
			Session other;
			synchronized (StandInServer.this) {
				other = ringing ? null : peer;
			}
			if (other != null) {
				other.send(frame);
			}
		}

		private void signOut() {
			try {
				hangup();
			} catch (IOException e) {
			}
			boolean wasOnline;
			synchronized (online) {
				wasOnline = online.get(user) == this && online.remove(user) != null;
			}
			if (wasOnline) {
				announce("OFFLINE");
			}
		}

		/** Tells every other signed-in user of this user's presence. */
		private void announce(String state) {
			Session[] others;
			synchronized (online) {
				others = online.values().toArray(new Session[0]);
			}
			for (Session other : others) {
				if (other != this) {
					try {
						other.sendText(presence(user, state));
					} catch (IOException e) {
					}
				}
			}
		}

		/** Holds the sessions while it sends, so that a user signing in meanwhile is announced after it. */
		private void sendPresenceOfAll() throws IOException {
			for (String[] service : serviceContacts) {
				sendText("US\t" + service[0] + "_@&@_" + service[1] + " ONLINE " + service[0] + "_@&@_ " + service[1]);
			}
			String[] users;
			synchronized (accounts) {
				users = accounts.keySet().toArray(new String[0]);
			}
			synchronized (online) {
				for (String other : users) {
					if (!other.equals(user)) {
						sendText(presence(other, online.containsKey(other) ? "ONLINE" : "OFFLINE"));
					}
				}
			}
		}

		/** "US", the callable code 1, the user, its state, account and nickname. */
		private String presence(String who, String state) {
			String nick;
			synchronized (accounts) {
				nick = accounts.get(who)[1];
			}
			return "US\u0001" + who + " " + state + " " + who + " " + nick;
		}

		/** An IM "<code><to>:<text>" goes to the recipient as "<code><from>:<text>". */
		private void relayMessage(String content) throws IOException {
			int colon = content.indexOf(':');
			String to = content.substring(1, colon);
			Session target;
			synchronized (online) {
				target = online.get(to);
			}
			if (target == null) {
				sendText("TXTStatus:" + to + " is offline");
				return;
			}
			String index;
			synchronized (StandInServer.this) {
				index = String.valueOf(10000000 + ++messageIndex);
			}
			byte[] relayed = (index + content.charAt(0) + user + content.substring(colon)).getBytes("ISO-8859-1");
			byte[] packet = new byte[6 + relayed.length];
			packet[0] = 'I';
			ByteUtils.writeInt(packet, 2, relayed.length);
			System.arraycopy(relayed, 0, packet, 6, relayed.length);
			target.send(packet);
		}

		private void subscribe(int command, String name) throws IOException {
			for (String[] service : SERVICES) {
				if (service[0].equals(name)) {
					mark(subscriptions, name, command == 1);
					sendText("USUBACK" + name);
					sendServices();
					return;
				}
			}
			boolean known;
			synchronized (accounts) {
				known = accounts.containsKey(name);
			}
			sendText(known ? "USUBACK" + name : "USUBNACK" + name);
		}

		private void findUser(String name) throws IOException {
			boolean known;
			synchronized (accounts) {
				known = accounts.containsKey(name);
			}
			if (known) {
				boolean on;
				synchronized (online) {
					on = online.containsKey(name);
				}
				sendText(presence(name, on ? "ONLINE" : "OFFLINE"));
			} else {
				sendText("TXTStatus:" + name + " is not known");
			}
		}

		/** The services list in secure data: "S", then "id:name:state" lines, state 1 subscribed. */
		private void sendServices() throws IOException {
			StringBuilder list = new StringBuilder("S");
			for (String[] service : SERVICES) {
				boolean on = has(subscriptions, service[0]);
				list.append(list.length() > 1 ? "\n" : "").append(service[0]).append(':').append(service[1])
						.append(':').append(on ? 1 : 0);
			}
			sendData(list.toString());
		}

		/**
		 * The channels as MessageListParser reads them: "C", a pad and a count, then per channel its
		 * id, flags (4: needs credentials, 1: signed in), sequence, name, no description, no extras.
		 */
		private void sendChannels() throws IOException {
			StringBuilder list = new StringBuilder("C\0").append((char) CHANNELS.length).append('\0');
			for (String[] channel : CHANNELS) {
				boolean on = has(channels, channel[0]);
				list.append((char) Integer.parseInt(channel[0])).append('\0')
						.append((char) ((channel[2] != null ? 4 : 0) | (on ? 1 : 0))).append("\0\0")
						.append((char) channel[1].length()).append(channel[1]).append("\0\0\0\0\0\0");
			}
			sendData(list.toString());
		}

		/**
		 * A channel sign-in "<id>\n<1|0>\n<name>\n<password>", checked against the channel's
		 * credentials and answered as a ProtocolField: "L", the id, kind 0 (done) or 1 with a reason.
		 * The answer takes half a second, as a round trip would: the app shows its waiting screen
		 * only after it has sent the request.
		 */
		private void channelLogin(String[] fields) throws IOException {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			String[] channel = null;
			for (String[] known : CHANNELS) {
				channel = known[0].equals(fields[0]) ? known : channel;
			}
			int id = Integer.parseInt(fields[0]);
			String answer = "L" + (char) (id & 0xFF) + (char) (id >> 8);
			boolean on = fields[1].equals("1");
			if (channel == null || on && channel[2] != null && !(channel[2].equals(fields[2]) && channel[3].equals(fields[3]))) {
				String reason = "Not signed in.";
				sendData(answer + "\1\0" + (char) reason.length() + reason);
				return;
			}
			mark(channels, fields[0], on);
			sendData(answer + "\0\0");
		}

		/** Whether the id is in this user's set (services subscribed to, channels signed in to). */
		private boolean has(Map<String, java.util.Set<String>> sets, String id) {
			synchronized (sets) {
				return sets.containsKey(user) && sets.get(user).contains(id);
			}
		}

		/** Puts the id into this user's set, or takes it out. */
		private void mark(Map<String, java.util.Set<String>> sets, String id, boolean on) {
			synchronized (sets) {
				if (!sets.containsKey(user)) {
					sets.put(user, new java.util.HashSet<String>());
				}
				if (on) {
					sets.get(user).add(id);
				} else {
					sets.get(user).remove(id);
				}
			}
		}

		/** Sends secure data ('m' 'T'): the text encrypted with the session key and a 32-byte trailer. */
		void sendData(String text) throws IOException {
			byte[] data = text.getBytes("ISO-8859-1");
			cipher.processBlocks(true, data.length, data);
			byte[] body = new byte[data.length + 32];
			System.arraycopy(data, 0, body, 0, data.length);
			sendPacket('m', 'T', body);
		}

		/**
		 * Requests in secure data: "G<service>\n<mode>" opens a service contact (its commands and
		 * first page); "B<service>\n<page>\n<packets>" runs a command: the page it names, or,
		 * with typed text, the text written into the page; "C" signs in to a channel.
		 */
		void data(String request) throws IOException {
			if (request.charAt(0) == 'C') {
				channelLogin(request.substring(1).split("\n", -1));
				return;
			}
			String[] fields = request.substring(1).split("\n", 3);
			String service = fields[0];
			String contact = null;
			for (String[] known : serviceContacts) {
				if (known[0].equals(service)) {
					contact = known[0] + "_@&@_" + known[1];
				}
			}
			if (contact == null) {
				System.out.println("StandInServer: data from " + user + ": " + request);
				return;
			}
			if (request.charAt(0) == 'G') {
				String[][] commands = { { "1", "Today" }, { "2", "Headlines" }, { "3", "Desk" }, { "4", "Topics" } };
				StringBuilder feed = new StringBuilder("A" + contact + "\n2\n" + service + "\n");
				feed.append((char) commands.length);
				for (String[] command : commands) {
					feed.append(record(Integer.parseInt(command[0]), command[1]));
				}
				// The contact's earlier command sets are cleared first.
				sendData("X" + contact);
				sendData("U" + contact);
				sendData(feed.toString());
				// The list page's rows have commands of their own (mode 3, by row), the second row's first.
				sendData("A" + contact + "\n3\n1\n" + (char) 1 + record(3, "Comment"));
				sendData("A" + contact + "\n3\n0\n" + (char) 1 + record(1, "Read"));
				sendData("R" + pages.get(service + " record"));
				sendPage(contact, service, "1", null);
			} else if (request.charAt(0) == 'B') {
				// The packets (type, subtype, then a length and UTF-8 text); their texts are echoed.
				String typed = null;
				for (int at = 0; fields.length > 2 && at + 6 <= fields[2].length();) {
					int length = fields[2].charAt(at + 4) | fields[2].charAt(at + 5) << 8;
					String text = new String(fields[2].substring(at + 6, at + 6 + length).getBytes("ISO-8859-1"), "UTF-8");
					typed = typed == null ? text : typed + " " + text;
					at += 6 + length;
				}
				sendPage(contact, service, fields[1], typed);
			}
		}

		/** A page; typed text replaces the text of a page with a field (type 1). */
		private void sendPage(String contact, String service, String number, String typed) throws IOException {
			String page = pages.get(service + " " + number);
			if (page == null) {
				return;
			}
			if (typed != null && page.charAt(5) == 1) {
				byte[] text = ("You wrote: " + typed).getBytes("UTF-8");
				page = page.substring(0, 10) + (char) (text.length & 0xFF) + (char) (text.length >> 8)
						+ new String(text, "ISO-8859-1") + page.substring(12 + (page.charAt(10) | page.charAt(11) << 8));
			}
			sendData("P" + contact + "\n" + contact.substring(contact.indexOf("_@&@_") + 5) + "\n" + page);
		}

		/** A ChannelRecord with no programs: id, name. */
		private String record(int id, String name) {
			return "" + (char) (id & 0xFF) + (char) (id >> 8) + (char) name.length() + name + (char) 0;
		}

		/** A secure command ('Z' 'S'): decrypted and logged; "D" dials. */
		private void secure(byte[] body) throws IOException {
			String command = decrypt(body);
			System.out.println("StandInServer: secure command from " + user + ": " + command);
			if (command.startsWith("D")) {
				dial(command.substring(3));
			}
		}

		/** Decrypts a secure body: the data, padded to 4 and encrypted, then 8-padding and a 32-byte trailer. */
		String decrypt(byte[] body) throws IOException {
			int secured = body.length - 32;
			int length = (secured & 0xFF) == (body[secured + 8] & 0xFF) ? secured : secured - 4;
			byte[] data = new byte[length];
			System.arraycopy(body, 0, data, 0, length);
			cipher.processBlocks(false, length, data);
			while (length > 0 && data[length - 1] == 0) {
				length--;
			}
			return new String(data, 0, length, "ISO-8859-1");
		}

		void sendText(String text) throws IOException {
			byte[] bytes = text.getBytes("ISO-8859-1");
			byte[] packet = new byte[2 + bytes.length];
			packet[0] = 'T';
			packet[1] = (byte) bytes.length;
			System.arraycopy(bytes, 0, packet, 2, bytes.length);
			send(packet);
		}

		void sendPacket(char opcode, char kind, byte[] body) throws IOException {
			byte[] packet = new byte[4 + body.length];
			packet[0] = (byte) opcode;
			packet[1] = (byte) kind;
			packet[2] = (byte) body.length;
			packet[3] = (byte) (body.length >> 8);
			System.arraycopy(body, 0, packet, 4, body.length);
			send(packet);
		}
	}
}
