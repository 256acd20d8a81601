import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the transcoding proxy, for trying and testing the browser; the real proxy is a renderer
 * and a server that can't be had. It speaks the client's protocol as SocketMaster writes and reads it
 * (SocketMaster.java): socket:// on port 7070 and http:// (POST, same bytes) on port 7080, localhost
 * only; plain or encrypted (RSA e=3 temporary key signed with the key pair in stubs/proxy-key.txt, PRF,
 * HMAC-SHA256, RC4); raw deflate per connection; multiplexed streams; header records kept per connection.
 * It makes up every page itself in the page format of Document, laid out line by line for the client's
 * screen width and font metrics. Its http port also serves, on GET, a short text to download, computed
 * from its path under /files/ (every page links one, note.txt under the page's path), and /ping, which it
 * logs. For server:message it sends a MESSAGE packet (the client shows an alert), for server:ping an
 * HTTP_PING to its /ping. An address ending in /signin is a sign-in form of its own, whose soft keys are
 * Log in and Sign up; its answer sets the user cookie and offers Copy and Submit.
 *
 * Run: java stubs/Proxy.java [-port 7070] [-httpport 7080] [-key stubs/proxy-key.txt]
 *      [-tres target/classes/t.rec] [-nofont] [-nodeflate]
 * and start the browser with -Dkey=<the signing modulus it prints>.
 */
public class Proxy {

	static final int MAX_PAYLOAD = 1012;
	static final long KEY_LIFE = 14L * 24 * 60 * 60 * 1000;
	static final int COMMAND_ACCEPT = 13;
	static final int COMMAND_SUBMIT = 8, COMMAND_LOGIN = 20, COMMAND_COPY = 21, COMMAND_SIGNUP = 22;
	static final String LICENSE_URL = "http://localhost/license";

	static final SecureRandom random = new SecureRandom();
	/** Font width tables by the hash the client sends in HDR_FONT. */
	static final Map<String, Metrics[]> fontCache = new ConcurrentHashMap<String, Metrics[]>();

	final BigInteger signN, signD, tempN, tempD;
	final byte[] runId = new byte[4];
	final String tresPath;
	final boolean askFonts, deflate;
	final AtomicInteger connections = new AtomicInteger(), pings = new AtomicInteger();
	ServerSocket server;
	HttpServer http;
	final byte[] image;

	public static void main(String[] args) throws Exception {
		int port = 7070, httpPort = 7080;
		String key = "stubs/proxy-key.txt", tres = "target/classes/t.rec";
		boolean askFonts = true, deflate = true;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("-port")) {
				port = Integer.parseInt(args[++i]);
			} else if (a.equals("-httpport")) {
				httpPort = Integer.parseInt(args[++i]);
			} else if (a.equals("-key")) {
				key = args[++i];
			} else if (a.equals("-tres")) {
				tres = args[++i];
			} else if (a.equals("-nofont")) {
				askFonts = false;
			} else if (a.equals("-nodeflate")) {
				deflate = false;
			} else {
				System.out.println("usage: java stubs/Proxy.java [-port n] [-httpport n] [-key file] [-tres file] [-nofont] [-nodeflate]");
				System.exit(1);
			}
		}
		Proxy p = new Proxy(key, tres, askFonts, deflate);
		p.start(port, httpPort);
		System.out.println("proxy stand-in on socket://localhost:" + p.server.getLocalPort() + " and http://localhost:"
				+ p.http.getAddress().getPort() + "/");
		System.out.println("start the browser with -Dkey=" + p.signN.toString(16));
	}

	/**
	 * @param keyFile the signing key pair; made and written there if the file does not exist
	 * @param tresFile the t-resource record sent with the 'R' command
	 * @param askFonts answer 'f' when the client's font hash is unknown (else estimate widths)
	 * @param deflate answer CREATE_DEFLATE and send CDATA (else DATA only)
	 */
	Proxy(String keyFile, String tresFile, boolean askFonts, boolean deflate) throws IOException {
		BigInteger[] k = loadKey(new File(keyFile));
		signN = k[0];
		signD = k[1];
		k = newKey(1024);
		tempN = k[0];
		tempD = k[1];
		random.nextBytes(runId);
		tresPath = tresFile;
		this.askFonts = askFonts;
		this.deflate = deflate;
		image = png();
	}

	/** Listens on 127.0.0.1; a port of 0 takes a free one. */
	void start(int port, int httpPort) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		server = new ServerSocket(port, 50, lo);
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", this::serveHttp);
		http.createContext("/files/", this::serveFile);
		http.createContext("/ping", this::servePing);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		Thread t = new Thread(this::accept, "proxy-accept");
		t.setDaemon(true);
		t.start();
	}

	void stop() throws IOException {
		server.close();
		http.stop(0);
	}

	String signingModulus() {
		return signN.toString(16);
	}

	void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serveSocket(s), "proxy-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	void serveSocket(Socket s) {
		Conn c = new Conn("socket");
		try {
			c.run(s.getInputStream(), s.getOutputStream());
		} catch (Exception e) {
			c.log("dropped: " + e);
		} finally {
			try {
				// Let the client read the last reply before the socket goes: unread input would reset it.
				s.shutdownOutput();
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				while (in.read() >= 0) {
				}
			} catch (IOException e) {
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	void serveHttp(HttpExchange x) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Conn c = new Conn("http");
		try {
			c.run(x.getRequestBody(), out);
		} catch (Exception e) {
			c.log("dropped: " + e);
		}
		x.getResponseHeaders().set("Content-Type", "application/octet-stream");
		x.sendResponseHeaders(200, out.size());
		OutputStream o = x.getResponseBody();
		o.write(out.toByteArray());
		o.close();
	}

	/** A download under /files/: a text made from its path, sent in pieces a quarter second apart so the client's progress shows. */
	void serveFile(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		StringBuilder note = new StringBuilder();
		for (int i = 1; i <= 100; i++) {
			note.append("Line ").append(i).append(" of ").append(path).append(" from the stand-in proxy.\n");
		}
		byte[] b = note.toString().getBytes("UTF-8");
		System.out.println("[http] download " + path + ", " + b.length + " bytes");
		x.getResponseHeaders().set("Content-Type", "text/plain");
		x.sendResponseHeaders(200, b.length);
		OutputStream o = x.getResponseBody();
		for (int off = 0; off < b.length; off += 512) {
			o.write(b, off, Math.min(512, b.length - off));
			o.flush();
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
		}
		o.close();
	}

	/** The URL of HTTP_PING: logged and counted. */
	void servePing(HttpExchange x) throws IOException {
		System.out.println("[http] ping " + pings.incrementAndGet() + " fetched: " + x.getRequestMethod() + " "
				+ x.getRequestURI());
		byte[] b = "pong".getBytes("US-ASCII");
		x.sendResponseHeaders(200, b.length);
		OutputStream o = x.getResponseBody();
		o.write(b);
		o.close();
	}

	// ---------------------------------------------------------------------------------------------
	// Keys

	static BigInteger[] loadKey(File f) throws IOException {
		if (!f.exists()) {
			BigInteger[] k = newKey(1280);
			FileOutputStream o = new FileOutputStream(f);
			o.write(("# Signing key of the proxy stand-in (RSA, e=3, 1280 bits), made by stubs/Proxy.java.\n"
					+ "# Start the browser with -Dkey=<modulus>.\n" + "modulus " + k[0].toString(16) + "\n" + "private "
					+ k[1].toString(16) + "\n").getBytes("US-ASCII"));
			o.close();
			return k;
		}
		BigInteger[] k = new BigInteger[2];
		for (String line : new String(readFile(f), "US-ASCII").split("\n")) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("modulus")) {
				k[0] = new BigInteger(w[1], 16);
			} else if (w[0].equals("private")) {
				k[1] = new BigInteger(w[1], 16);
			}
		}
		return k;
	}

	/** An RSA key with exponent 3 whose modulus has exactly the given bit length: {modulus, private exponent}. */
	static BigInteger[] newKey(int bits) {
		BigInteger three = BigInteger.valueOf(3);
		for (;;) {
			BigInteger p = prime(bits / 2), q = prime(bits / 2);
			BigInteger n = p.multiply(q);
			if (n.bitLength() == bits && !p.equals(q)) {
				BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
				return new BigInteger[] { n, three.modInverse(phi) };
			}
		}
	}

	static BigInteger prime(int bits) {
		for (;;) {
			BigInteger p = BigInteger.probablePrime(bits, random);
			if (p.mod(BigInteger.valueOf(3)).intValue() == 2) {
				return p;
			}
		}
	}

	/** v as exactly len big-endian bytes. */
	static byte[] bytes(BigInteger v, int len) {
		byte[] b = v.toByteArray();
		byte[] r = new byte[len];
		int n = Math.min(len, b.length);
		System.arraycopy(b, b.length - n, r, len - n, n);
		return r;
	}

	/**
	 * MTLS_NEW_PUBLIC_KEY: 02, k, c, cookie, signature[160], modulus[128], expire. The cookie carries this
	 * run's id and the salt the client will use, so a later NEW_SECRET brings both back.
	 */
	byte[] newPublicKey(byte[] salt) throws Exception {
		byte[] n = bytes(tempN, 128);
		long expire = System.currentTimeMillis() + KEY_LIFE;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeLong(expire);
		o.write(n);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(b.toByteArray());
		byte[] block = new byte[160];
		block[1] = 1;
		Arrays.fill(block, 2, 160 - 33, (byte) 0xFF);
		System.arraycopy(hash, 0, block, 128, 32);
		byte[] sig = bytes(new BigInteger(1, block).modPow(signD, signN), 160);

		b.reset();
		o.write(2);
		o.write(0);
		o.write(12);
		o.write(runId);
		o.write(salt);
		o.write(sig);
		o.write(n);
		o.writeLong(expire);
		return b.toByteArray();
	}

	static Mac mac(byte[] key) throws Exception {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(key, "HmacSHA256"));
		return m;
	}

	/** RC4 with the first 1024 bytes of key stream dropped, as SocketMaster.generateKeys does. */
	static class Rc4 {
		private final javax.crypto.Cipher c;

		Rc4(byte[] key) throws IOException {
			try {
				c = javax.crypto.Cipher.getInstance("ARCFOUR");
				c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			} catch (java.security.GeneralSecurityException e) {
				throw new IOException(e);
			}
			process(new byte[1024], 0, 1024);
		}

		void process(byte[] b, int off, int len) {
			byte[] out = c.update(b, off, len);
			if (out != null) {
				System.arraycopy(out, 0, b, off, out.length);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// One connection: a socket, or one HTTP POST (the client never reuses those).

	class Conn {
		final int no = connections.incrementAndGet();
		final String kind;
		DataInputStream in;
		OutputStream out;
		boolean enc;
		Mac inMac, outMac;
		Rc4 inKey, outKey;
		int inSeq, outSeq;
		Deflater def;
		/** The header table the client's REQUEST2 records update (diffs): byte[] for strings and bytes, Integer. */
		final Object[] hdr = new Object[79];
		final Map<Integer, ByteArrayOutputStream> requests = new HashMap<Integer, ByteArrayOutputStream>();
		String idCookie;

		Conn(String kind) {
			this.kind = kind;
		}

		void log(String s) {
			System.out.println("[" + no + " " + kind + (enc ? " enc" : "") + "] " + s);
		}

		void run(InputStream raw, OutputStream out) throws Exception {
			this.out = out;
			PushbackInputStream pb = new PushbackInputStream(raw);
			in = new DataInputStream(pb);
			int b = pb.read();
			if (b < 0) {
				return;
			}
			if (b == 1) {
				if (!handshake()) {
					return;
				}
			} else {
				pb.unread(b);
			}
			for (;;) {
				byte[] p;
				try {
					p = readPacket();
				} catch (EOFException e) {
					return;
				}
				if (p == null) {
					return;
				}
				packet(p[0] & 0xFF, p[1] & 0xFF, p);
			}
		}

		/** The MTLS messages; false when the connection ends here (a new public key was sent, or failure). */
		boolean handshake() throws Exception {
			if (in.readUnsignedByte() != 1) {
				throw new IOException("bad handshake");
			}
			int type = in.readUnsignedByte();
			byte[] salt = new byte[8];
			in.readFully(salt);
			if (type == 0) {
				log("public key request");
				write(newPublicKey(salt));
				return false;
			}
			if (type != 1) {
				throw new IOException("bad handshake type " + type);
			}
			int c = in.readUnsignedByte();
			byte[] cookie = new byte[c];
			in.readFully(cookie);
			int keySeq = in.readUnsignedShort();
			if (c != 12 || !Arrays.equals(Arrays.copyOf(cookie, 4), runId)) {
				log("new secret for a key of another run: new public key");
				write(newPublicKey(salt));
				return false;
			}
			byte[] secret = new byte[128];
			in.readFully(secret);
			byte[] m = bytes(new BigInteger(1, secret).modPow(tempD, tempN), 128);
			if (m[0] != 0 || m[1] != 2 || m[128 - 33] != 0) {
				log("bad secret padding: new public key");
				write(newPublicKey(salt));
				return false;
			}
			byte[] keySalt = Arrays.copyOfRange(cookie, 4, 12);

			// PRF (P_SHA256 keyed with the secret); the seed is the short keySeq, zero-padded to 64 bytes.
			byte[] seed = new byte[64];
			seed[0] = (byte) (keySeq >> 8);
			seed[1] = (byte) keySeq;
			Mac prf = mac(Arrays.copyOfRange(m, 96, 128));
			byte[] a = prf.doFinal(seed);
			byte[][] k = new byte[4][];
			for (int i = 0; i < 4; i++) {
				prf.update(a);
				k[i] = prf.doFinal(seed);
				a = prf.doFinal(a);
			}
			inMac = mac(k[0]);
			outMac = mac(k[1]);
			inKey = new Rc4(k[2]);
			outKey = new Rc4(k[3]);

			// The message from its third byte to the end of the id cookie opens the first MAC both ways.
			ByteArrayOutputStream hs = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(hs);
			h.write(1);
			h.write(salt);
			h.write(c);
			h.write(cookie);
			h.writeShort(keySeq);
			h.write(secret);
			byte[] len = new byte[2];
			in.readFully(len);
			inKey.process(len, 0, 2);
			byte[] id = new byte[((len[0] & 0xFF) << 8) | (len[1] & 0xFF)];
			in.readFully(id);
			inKey.process(id, 0, id.length);
			h.write(len);
			h.write(id);
			idCookie = utf(id);
			byte[] mac16 = new byte[16];
			in.readFully(mac16);
			inKey.process(mac16, 0, 16);
			inMac.update(keySalt);
			inMac.update(hs.toByteArray());
			if (!Arrays.equals(mac16, Arrays.copyOf(inMac.doFinal(), 16))) {
				log("bad handshake MAC");
				return false;
			}
			outMac.update(keySalt);
			outMac.update(hs.toByteArray());
			byte[] change = new byte[5];
			change[0] = 3;
			System.arraycopy(outMac.doFinal(), 0, change, 1, 4);
			outKey.process(change, 1, 4);
			write(change);
			enc = true;
			log("new secret, key seq " + keySeq + ", id cookie \"" + idCookie + "\"");
			return true;
		}

		/** TYPE, ID, payload of the next packet; null at the end. */
		byte[] readPacket() throws IOException {
			byte[] p;
			if (enc) {
				byte[] h = new byte[6];
				in.readFully(h);
				inKey.process(h, 0, 6);
				p = new byte[((h[4] & 0xFF) << 8) | (h[5] & 0xFF)];
				in.readFully(p);
				inKey.process(p, 0, p.length);
				inMac.update(seq(inSeq++));
				inMac.update(h, 4, 2);
				inMac.update(p);
				if (!Arrays.equals(Arrays.copyOf(h, 4), Arrays.copyOf(inMac.doFinal(), 4))) {
					throw new IOException("bad packet MAC");
				}
			} else {
				int hi = in.read();
				if (hi < 0) {
					return null;
				}
				int lo = in.readUnsignedByte();
				if (hi == 0 && lo == 0) {
					// Zero padding after the first flush; the packet after it is a short one, so
					// its high length byte is among the zeros.
					while ((lo = in.readUnsignedByte()) == 0) {
					}
				}
				p = new byte[(hi << 8) | lo];
				in.readFully(p);
			}
			if (p.length < 2) {
				throw new IOException("bad packet length " + p.length);
			}
			return p;
		}

		void packet(int type, int id, byte[] p) throws Exception {
			switch (type) {
			case 128: {
				String[] v = new String(p, 2, p.length - 2, "ISO-8859-1").split("\u0000", -1);
				log("version " + id + ", host cookie \"" + v[0] + "\", branding \"" + (v.length > 1 ? v[1] : "") + "\"");
				break;
			}
			case 16:
				if (deflate) {
					def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
					send(17, 0, null);
				}
				break;
			case 5:
				requests.put(id, new ByteArrayOutputStream());
				send(9, id, null);
				break;
			case 22: {
				ByteArrayOutputStream r = requests.get(id);
				if (r == null) {
					r = new ByteArrayOutputStream();
					requests.put(id, r);
				}
				r.write(p, 2, p.length - 2);
				byte[] b = r.toByteArray();
				if (b.length >= 4 && b.length >= 4 + readInt(b, 0)) {
					requests.remove(id);
					request(id, b);
				}
				break;
			}
			case 6:
				send(7, id, null);
				break;
			case 7:
			case 15:
				break;
			default:
				log("packet type " + type + " id " + id + ", " + (p.length - 2) + " bytes");
			}
		}

		void request(int id, byte[] r) throws Exception {
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(r, 4, r.length - 4));
			List<String> uploads = new ArrayList<String>();
			while (d.available() > 0) {
				int kind = d.readUnsignedByte();
				int i = d.readUnsignedShort();
				if (kind == 0) {
					byte[] s = new byte[d.readUnsignedByte()];
					d.readFully(s);
					hdr[i] = s;
				} else if (kind == 1) {
					byte[] b = new byte[d.readInt()];
					d.readFully(b);
					if (i == 9) {
						uploads(b, uploads);
					} else {
						hdr[i] = b;
					}
				} else if (kind == 2) {
					hdr[i] = d.readUnsignedByte();
				} else if (kind == 3) {
					hdr[i] = d.readInt();
				} else {
					throw new IOException("bad header record " + kind);
				}
			}
			String url = str(53), vars = str(42);
			byte[] font = hdr[6] instanceof byte[] ? (byte[]) hdr[6] : null;
			log("request " + id + ": " + url + (vars != null && vars.length() > 0 ? " vars \"" + vars + "\"" : "")
					+ (uploads.isEmpty() ? "" : " uploads " + uploads) + " width " + num(19) + " resource " + num(32)
					+ " font " + (font == null ? "none" : font.length > 32 ? "tables" : "hash"));
			respond(id, answer(url == null ? "" : url, vars, uploads));
		}

		/** The HDR_PAYLOAD record: per file UTF field name, UTF file name, int32 size, the bytes. */
		void uploads(byte[] b, List<String> names) throws Exception {
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
			while (d.available() > 0) {
				String field = d.readUTF(), name = d.readUTF();
				byte[] data = new byte[d.readInt()];
				d.readFully(data);
				names.add(field + " (" + name + ", " + data.length + " bytes) SHA-256 " + sha256(data).substring(0, 16));
			}
		}

		String str(int i) throws IOException {
			return hdr[i] instanceof byte[] ? utf((byte[]) hdr[i]) : null;
		}

		int num(int i) {
			return hdr[i] instanceof Integer ? (Integer) hdr[i] : 0;
		}

		/** The response body: commands, then a page. */
		byte[] answer(String url, String vars, List<String> uploads) throws Exception {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			byte[] fh = hdr[6] instanceof byte[] ? (byte[]) hdr[6] : null;
			Metrics[] fonts = fonts(fh);
			if (fonts == null && askFonts && fh != null && fh.length == 32) {
				o.write('f');
				return b.toByteArray();
			}
			if (num(32) == 8) {
				File f = new File(tresPath);
				if (f.exists()) {
					byte[] rec = readFile(f);
					o.write('R');
					o.writeInt(rec.length);
					o.write(rec);
				} else {
					log("no t-resource record at " + tresPath);
				}
			}
			String state = str(33) == null ? "" : str(33);
			int width = num(19) > 0 ? num(19) : 176;
			Layout l = new Layout(fonts, num(14), width);

			if (url.equals(LICENSE_URL)) {
				l.text("License", 1, 0);
				l.text("This browser is a test build. It is provided as is, without warranty of any kind. "
						+ "Pages come from a stand-in proxy that makes them up. Press Accept to agree and go on.", 0, 0);
				l.left = COMMAND_ACCEPT;
				return l.page(b, "License", 0);
			}
			if (url.equals("server:setup")) {
				l.text("Connection test", 1, 0);
				l.text("The proxy answers over " + kind + (enc ? ", encrypted." : ", not encrypted."), 0, 0);
				return l.page(b, "Connection test", 0);
			}
			if (url.equals("server:reset")) {
				o.write('K');
				o.write(2);
				o.writeUTF("");
				l.text("Reset", 1, 0);
				l.text("The cookie is cleared.", 0, 0);
				return l.page(b, "Reset", 0);
			}
			if (url.equals("server:message")) {
				ByteArrayOutputStream m = new ByteArrayOutputStream();
				new DataOutputStream(m).writeUTF("Hello from the stand-in proxy. You sent "
						+ (state.length() > 0 ? "the cookie " + state : "no cookie") + " from a screen " + width
						+ " pixels wide.");
				send(12, 0, m.toByteArray());
				l.text("Message", 1, 0);
				l.text("The proxy sent a message, which the browser shows as an alert.", 0, 0);
				return l.page(b, "Message", 0);
			}
			if (url.equals("server:ping")) {
				String ping = "http://localhost:" + http.getAddress().getPort() + "/ping";
				send(20, 0, ping.getBytes("UTF-8"));
				l.text("Ping", 1, 0);
				l.text("The proxy asked the browser to fetch " + ping + ". Pings fetched so far: " + pings.get() + ".",
						0, 0);
				return l.page(b, "Ping", 0);
			}
			if (url.endsWith("/signin")) {
				// the sign-in form, or its answer: the user cookie made from the name and password sent
				String name = var(vars, "name"), password = var(vars, "password");
				l.text("Sign in", 1, 0);
				if (name != null && name.length() > 0) {
					String cookie = sha256((name + ":" + password).getBytes("UTF-8"));
					o.write('K');
					o.write(1);
					o.writeUTF(cookie);
					l.text("Signed in as " + name + ", user cookie " + cookie.substring(0, 16) + "...", 0, 0);
					l.link("Your page", url.substring(0, url.length() - 7) + "/users/"
							+ java.net.URLEncoder.encode(name, "UTF-8"), 'L');
					l.left = COMMAND_COPY;
					l.right = COMMAND_SUBMIT;
				} else {
					l.left = COMMAND_LOGIN;
					l.right = COMMAND_SIGNUP;
				}
				l.field('t', "name", name == null ? "" : name, "Name:", false);
				l.field('p', "password", "", "Password:", false);
				return l.page(b, "Sign in", 0);
			}
			if (url.startsWith("server:gettitle?u=")) {
				String u = java.net.URLDecoder.decode(url.substring(18), "UTF-8");
				l.text(u, 1, 0);
				return l.page(b, u, 0);
			}
			String refreshed = null;
			if (url.startsWith("server:refresh") || url.startsWith("server:metarefresh")) {
				// the page to refresh: in the URL (?u=, as the refresh command sends it), else the referrer
				int u = url.indexOf("?u=");
				refreshed = u < 0 ? url : url.substring(0, u);
				url = u >= 0 ? java.net.URLDecoder.decode(url.substring(u + 3), "UTF-8") : str(38) != null ? str(38) : url;
			} else if (url.endsWith("/refresh")) {
				// the client opens the refresh without a referrer, so the URL carries the page
				o.write('e');
				o.writeInt(3);
				o.writeUTF("server:metarefresh?u=" + java.net.URLEncoder.encode(url, "UTF-8"));
			}
			int visits = state.startsWith("visits=") ? Integer.parseInt(state.substring(7)) : 0;
			o.write('K');
			o.write(2);
			o.writeUTF("visits=" + (visits + 1));

			l.text(url, 1, 0);
			if (refreshed != null) {
				l.text("Refreshed through " + refreshed + ".", 0, 0);
			} else if (url.endsWith("/refresh")) {
				l.text("This page refreshes in 3 seconds.", 0, 0);
			}
			l.text("Cookie: " + (state.length() > 0 ? state : "none"), 0, 0);
			if (idCookie != null || str(35) != null) {
				l.text("Id cookie: " + (idCookie != null ? idCookie : str(35)), 0, 0);
			}
			if (vars != null && vars.length() > 0) {
				l.text("Form variables:", 1, 0);
				for (String v : vars.split("&")) {
					l.text(v, 0, 0);
				}
			}
			if (!uploads.isEmpty()) {
				l.text("Uploads:", 1, 0);
				for (String u : uploads) {
					l.text(u, 0, 0);
				}
			}
			l.rule();
			String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
			l.link("Link one", base + "/1", 'L');
			l.link("Link two", base + "/2", 'L');
			l.link("Refreshing page", base + "/refresh", 'L');
			l.link("Download note.txt", "http://localhost:" + http.getAddress().getPort() + "/files"
					+ base.replaceFirst("^([a-z]+://)?[^/]*", "") + "/note.txt", 'D');
			l.link("Sign in", base + "/signin", 'L');
			l.rule();
			l.text("A form:", 1, 0);
			l.field('t', "text", "", "Text:", false);
			l.field('c', "check", "on", "Check me", false);
			l.field('s', "choice", "a", "Choice:", false);
			l.field('r', "size", "s", "Small", false);
			l.field('r', "size", "l", "Large", true);
			l.field('m', "pick", "a\nc", "Pick:", false);
			l.field('a', "note", "", "Note:", false);
			l.field('p', "pw", "", "Password:", false);
			l.field('h', "sid", "42", null, false);
			l.field('f', "file", "", "File:", false);
			l.field('b', "go", "Submit", null, false);
			l.rule();
			if (num(23) > 0) {
				l.image(image, 32, 16);
			}
			return l.page(b, url, url.startsWith("https:") ? 3 : 0);
		}

		void respond(int id, byte[] body) throws Exception {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			byte[] data = body;
			int type = 10;
			if (def != null) {
				// One deflate stream per connection, flushed at the end of each response.
				ByteArrayOutputStream z = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				def.setInput(body);
				int n;
				do {
					n = def.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
					z.write(buf, 0, n);
				} while (n == buf.length);
				data = z.toByteArray();
				type = 11;
			}
			for (int off = 0; off < data.length; off += MAX_PAYLOAD) {
				packet(o, type, id, data, off, Math.min(MAX_PAYLOAD, data.length - off));
			}
			packet(o, 6, id, data, 0, 0);
			write(o.toByteArray());
		}

		void send(int type, int id, byte[] b) throws IOException {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			packet(o, type, id, b, 0, b == null ? 0 : b.length);
			write(o.toByteArray());
		}

		/** Appends one packet: [MAC4] LEN TYPE ID payload, all RC4-encrypted when encrypted. */
		void packet(ByteArrayOutputStream o, int type, int id, byte[] b, int off, int len) {
			int h = enc ? 4 : 0;
			byte[] p = new byte[h + 4 + len];
			p[h] = (byte) ((len + 2) >> 8);
			p[h + 1] = (byte) (len + 2);
			p[h + 2] = (byte) type;
			p[h + 3] = (byte) id;
			if (len > 0) {
				System.arraycopy(b, off, p, h + 4, len);
			}
			if (enc) {
				outMac.update(seq(outSeq++));
				outMac.update(p, 4, len + 4);
				System.arraycopy(outMac.doFinal(), 0, p, 0, 4);
				outKey.process(p, 0, p.length);
			}
			o.write(p, 0, p.length);
		}

		void write(byte[] b) throws IOException {
			out.write(b);
			out.flush();
		}
	}

	/** The SHA-256 of the bytes in hex. */
	static String sha256(byte[] b) throws Exception {
		return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
	}

	/** The decoded value of a form variable, or null. */
	static String var(String vars, String name) throws IOException {
		for (String v : vars == null ? new String[0] : vars.split("&")) {
			if (v.startsWith(name + "=")) {
				return java.net.URLDecoder.decode(v.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	static byte[] seq(int n) {
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/** Modified UTF-8 without its length prefix. */
	static String utf(byte[] b) throws IOException {
		byte[] u = new byte[b.length + 2];
		u[0] = (byte) (b.length >> 8);
		u[1] = (byte) b.length;
		System.arraycopy(b, 0, u, 2, b.length);
		return new DataInputStream(new ByteArrayInputStream(u)).readUTF();
	}

	static byte[] readFile(File f) throws IOException {
		byte[] b = new byte[(int) f.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		try {
			in.readFully(b);
		} finally {
			in.close();
		}
		return b;
	}

	static byte[] png() throws IOException {
		BufferedImage im = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 32; x++) {
				im.setRGB(x, y, (x * 8) << 16 | (y * 16) << 8 | 0xC0);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------
	// Font metrics (HDR_FONT) and layout

	/** One font of the client: ascent, descent and the width of every char. */
	static class Metrics {
		int ascent, descent;
		final byte[] widths = new byte[65536];
	}

	/**
	 * The width tables for a font header: decoded and cached when it carries them, else looked up by its
	 * 32-byte hash; null when unknown.
	 */
	static Metrics[] fonts(byte[] h) {
		if (h == null || h.length < 32) {
			return null;
		}
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			key.append(Integer.toHexString(h[i] & 0xFF | 0x100).substring(1));
		}
		if (h.length > 32) {
			fontCache.put(key.toString(), decodeFonts(h));
		}
		return fontCache.get(key.toString());
	}

	/**
	 * After the hash, per font: id, ascent, descent, then the width table of chars 1..0xFFFF as
	 * Utils.calculateFontInfo writes it: MSB-first deltas of bitWidth bits (from 4); the entry
	 * 1 << (bitWidth - 1) escapes, its 2*bitWidth-bit argument being 1 (widen by a bit), 2 (a 16-bit count
	 * follows), 3 (end), or else a count; a count repeats the last delta. Each table ends on a byte boundary.
	 */
	static Metrics[] decodeFonts(byte[] h) {
		Metrics[] fonts = new Metrics[8];
		Bits r = new Bits(h, 32);
		while (r.pos < h.length * 8) {
			int id = r.read(8);
			Metrics m = new Metrics();
			m.ascent = r.read(8);
			m.descent = r.read(8);
			int c = 1, w = 0, bits = 4, last = 0;
			for (;;) {
				int v = r.read(bits);
				int n = 1;
				if (v == 1 << (bits - 1)) {
					int arg = r.read(2 * bits);
					if (arg == 1) {
						bits++;
						continue;
					} else if (arg == 3) {
						break;
					}
					n = arg == 2 ? r.read(16) : arg;
				} else {
					last = (v << (32 - bits)) >> (32 - bits);
				}
				for (; n > 0 && c < 65536; n--) {
					w += last;
					m.widths[c++] = (byte) w;
				}
			}
			r.pos = (r.pos + 7) & ~7;
			if (id < fonts.length) {
				fonts[id] = m;
			}
		}
		return fonts;
	}

	static class Bits {
		final byte[] b;
		int pos;

		Bits(byte[] b, int off) {
			this.b = b;
			pos = off * 8;
		}

		int read(int n) {
			int v = 0;
			for (; n > 0; n--, pos++) {
				v = (v << 1) | ((b[pos >> 3] >> (7 - (pos & 7))) & 1);
			}
			return v;
		}
	}

	/**
	 * Line-by-line layout into page elements. Font ids are the client's relative ids (0 plain, 1 bold),
	 * measured with the table of the absolute font they stand for (Utils.adjustFontSize, with the font
	 * size from HDR_DEFAULT_FONT); without tables a fixed estimate of 6 (bold 7) pixels a char, 14 a line.
	 */
	static class Layout {
		static final int MARGIN = 2;
		final Metrics[] fonts;
		final int fontSize, width;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream o = new DataOutputStream(buf);
		int y = MARGIN;
		int left = -1;
		int right = -1;

		Layout(Metrics[] fonts, int fontSize, int width) {
			this.fonts = fonts;
			this.fontSize = fontSize;
			this.width = width;
		}

		Metrics metrics(int font) {
			if (fonts == null) {
				return null;
			}
			int f = Math.max(0, Math.min(fontSize * 2 + font, fonts[6] != null ? 6 : 4));
			return fonts[(f & ~1) + (font & 1)];
		}

		int width(int font, String s) {
			Metrics m = metrics(font);
			if (m == null) {
				return s.length() * (6 + (font & 1));
			}
			int w = 0;
			for (int i = 0; i < s.length(); i++) {
				w += m.widths[s.charAt(i)] & 0xFF;
			}
			return w;
		}

		int height(int font) {
			Metrics m = metrics(font);
			return m == null ? 14 : m.ascent + m.descent;
		}

		/** Breaks s into lines of at most max pixels, at spaces where it can. */
		List<String> wrap(int font, String s, int max) {
			List<String> lines = new ArrayList<String>();
			int start = 0;
			while (start < s.length()) {
				int end = start, space = -1;
				while (end < s.length() && width(font, s.substring(start, end + 1)) <= max) {
					if (s.charAt(end) == ' ') {
						space = end;
					}
					end++;
				}
				if (end < s.length() && space > start) {
					end = space;
				} else if (end == start) {
					end++;
				}
				lines.add(s.substring(start, end));
				start = end;
				while (start < s.length() && s.charAt(start) == ' ') {
					start++;
				}
			}
			return lines;
		}

		void run(int x, int font, int color, String s) throws IOException {
			o.write('T');
			o.writeShort(x);
			o.writeInt(y);
			o.write(font);
			o.writeInt(color);
			o.writeUTF(s);
		}

		void text(String s, int font, int color) throws IOException {
			for (String line : wrap(font, s, width - 2 * MARGIN)) {
				run(MARGIN, font, color, line);
				y += height(font);
			}
		}

		/** A link of a type: 'L', or 'D' a download. */
		void link(String s, String href, char type) throws IOException {
			for (String line : wrap(0, s, width - 2 * MARGIN)) {
				o.write('L');
				o.write(type);
				o.writeShort(MARGIN);
				o.writeInt(y);
				o.writeShort(width(0, line));
				o.writeShort(height(0));
				o.writeUTF(href);
				run(MARGIN, 0, 0x0000EE, line);
				y += height(0);
			}
		}

		void rule() throws IOException {
			y += 2;
			o.write('B');
			o.writeShort(MARGIN);
			o.writeInt(y);
			o.writeShort(width - 2 * MARGIN);
			o.writeShort(1);
			o.writeInt(0x808080);
			y += 3;
		}

		void image(byte[] data, int w, int h) throws IOException {
			o.write('I');
			o.writeShort(MARGIN);
			o.writeInt(y);
			o.writeShort(w);
			o.writeShort(h);
			o.writeInt(data.length);
			o.write(data);
			y += h + 2;
		}

		/**
		 * A form field on a line of its own, with a label before it (a checkbox's or radio's after it; a
		 * hidden field takes no room). on: a checkbox or radio is checked; a select has the options chosen
		 * that value names (joined by '\n').
		 */
		void field(char kind, String name, String value, String label, boolean on) throws IOException {
			int lh = height(0), x = MARGIN, w, h = lh + 4;
			boolean box = kind == 'c' || kind == 'r';
			if (label != null && !box) {
				run(x, 0, 0, label);
				x += width(0, label) + 4;
			}
			String[][] options = { { "a", "Apple" }, { "b", "Banana" }, { "c", "Cherry" } };
			if (box) {
				w = h = lh - 2;
			} else if (kind == 'h') {
				w = h = 0;
			} else if (kind == 's') {
				w = 0;
				for (String[] op : options) {
					w = Math.max(w, width(0, op[1]));
				}
				w += 20;
			} else if (kind == 'b') {
				w = width(0, value) + 12;
			} else {
				w = Math.min(width - MARGIN - x, 150);
				h = kind == 'a' ? 2 * lh + 4 : h;
			}
			o.write('F');
			o.write(kind);
			o.writeShort(x);
			o.writeInt(y);
			o.writeShort(w);
			o.writeShort(h);
			o.writeUTF(name);
			o.writeUTF(value);
			if (box) {
				o.writeBoolean(on);
				run(x + w + 4, 0, 0, label);
			} else if (kind == 's' || kind == 'm') {
				o.write(options.length);
				for (String[] op : options) {
					o.writeUTF(op[0]);
					o.writeUTF(op[1]);
					o.writeBoolean(("\n" + value + "\n").contains("\n" + op[0] + "\n"));
				}
			} else if (kind == 'b') {
				o.writeUTF(value);
			}
			if (kind != 'h') {
				y += Math.max(h, lh) + 2;
			}
		}

		/** Appends 'P', the page header, the elements and 'E' to the commands in b. */
		byte[] page(ByteArrayOutputStream b, String title, int security) throws IOException {
			DataOutputStream p = new DataOutputStream(b);
			int start = b.size();
			p.write('P');
			p.writeUTF(title);
			p.writeShort(width);
			p.writeInt(y + MARGIN);
			// the size of the page, for the client's progress: this far, this int, the 12 bytes of
			// the header after it, the elements and 'E'
			p.writeInt(b.size() - start + 4 + 12 + buf.size() + 1);
			p.write(security);
			p.write(left);
			p.write(right);
			p.write(-1);
			p.writeInt(0xFFFFFF);
			p.writeInt(0);
			buf.writeTo(b);
			b.write('E');
			return b.toByteArray();
		}
	}
}
