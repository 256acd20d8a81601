import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.SocketConnection;

/**
 * Multiplexes several request streams over a single proxy connection, either a socket or an HTTP connection.
 */
class SocketMaster implements Runnable {
	
	private static final int SOCKET_PROTOCOL_VERSION = 3;
	
	private static final int BUFFER_SIZE	= 1024;
	private static final int MAX_DATA_SIZE	= BUFFER_SIZE - 10;

	static final int PACKET_TYPE_ERROR			= 0;
	static final int PACKET_TYPE_PING			= 1;
	static final int PACKET_TYPE_PONG			= 2;
	static final int PACKET_TYPE_TIMEOUT		= 4;
	static final int PACKET_TYPE_CONNECTION		= 5;
	static final int PACKET_TYPE_CLOSE			= 6;
	static final int PACKET_TYPE_CLOSED			= 7;
	static final int PACKET_TYPE_REQUEST		= 8;
	static final int PACKET_TYPE_CONNECTION_OK	= 9;
	static final int PACKET_TYPE_DATA			= 10;
	static final int PACKET_TYPE_CDATA			= 11;
	static final int PACKET_TYPE_MESSAGE		= 12;
	static final int PACKET_TYPE_CONTEXT		= 15;
	static final int PACKET_TYPE_CREATE_DEFLATE	= 16;
	static final int PACKET_TYPE_CREATED_DEFLATE= 17;
	static final int PACKET_TYPE_HTTP_PING		= 20;
	static final int PACKET_TYPE_REQUEST2		= 22;
	
	static final int PACKET_TYPE_VERSION		= 128;

	static final int RECONNECT_SERVER_TIMEOUT = 0x01;
	static final int RECONNECT_SOCKET_TIMEOUT = 0x02;
	static final int RECONNECT_CONTEXT        = 0x04;
	static final int RECONNECT_NEW_PUBLIC_KEY = 0x08;
	static final int RECONNECT_CONNECTION_TEST= 0x10;
	static final int RECONNECT_FONT_INFO      = 0x20;
	
	static final int RESET_RECONNECT = RECONNECT_CONNECTION_TEST;

	static final int MTLS_REQUEST_PUBLIC_KEY = 0;
	static final int MTLS_NEW_SECRET         = 1;
	static final int MTLS_NEW_PUBLIC_KEY     = 2;
	static final int MTLS_CHANGE_CIPHER      = 3;
	static final int MTLS_DATA               = 4;
	
	private static final int SOCKET_TIMEOUT = 10000;
	static final int CONNECTION_TEST_TIMEOUT = 30000;
	private static final int RECEIVE_TIMEOUT = 240000;
	private static final int SOCKET_IDLE_TIME = 600000;
	public static int PAYLOAD_OFFSET = 8;
	private static final int CONTEXT_LENGTH = 8;

	public static int PACKET_OVERHEAD = PAYLOAD_OFFSET;
	public static int MAX_PACKET_PAYLOAD = 65535 - PACKET_OVERHEAD + 2;

	static final int SIGNATURE_LENGTH = 160;
	static final int SALT_SIZE = 8;

	static final int CONNECTION_TYPE_ANY    = 0;
	static final int CONNECTION_TYPE_SOCKET = 1;
	static final int CONNECTION_TYPE_HTTP   = 2;

	static int connectionType = CONNECTION_TYPE_ANY;

	static boolean connectionTest;
	static boolean tryEnablingFilter = false;
	static int testingProxy = -1;
	private static int preferredProxy;
	private int currentProxy;	
	static boolean enableFiltering;
	private Connection connection;
	private DataInputStream dis;
	private DataOutputStream dos;
	private DirectByteArrayOutputStream baosSendBuffer;
	private static long lastSocketActivity;
	private long lastActivity;
	private int timeoutTime;

	private byte[] inputBuffer = new byte[BUFFER_SIZE];

	private Zup zup = null;
	private Zup persistentZup = null;

	private byte[] context = null;
	private Object[] lastHeaders = new Object[Const.HDR_COUNT];
	private int[] lastIntHeaders = new int[Const.HDR_COUNT];
	private int pendingRequests;
	private boolean connected;

	private Vector streamsVector = new Vector(1);

	private boolean secure;

	private String error;

	int openState, readState, writeState;

	private String requestUrl;
	private String requestFormVars;

	static String blockInfoUrl = null;

	private final int slot;
	
	private static Vector masters = new Vector(2);

	private SocketMaster(int slot) {
		this.slot = slot;
		this.currentProxy = (
				(slot <= 0) || (!ZeroRating.useHttpForNonDefaultSlot) || connectionTest) 
		? preferredProxy : Config.getHttpProxy();
		
		log("connection", "Created SocketMaster " + this + " slot=" + slot + " currentProxy=" + this.currentProxy);
	}
	
	static String getPreferredProxy() {
		return Config.PROXY_URLS[Math.max(0,preferredProxy)];
	}
	
	static void setPreferredProxy(String url) {
		for (int i=Config.PROXY_URLS.length;i-->0;) {
			if (url.equals(Config.PROXY_URLS[i])) {
				preferredProxy = i;
				break;
			} else {
				if (Config.PROXY_URLS[i].substring(0, Config.PROXY_URLS[i].indexOf(':'))
						.equals(url.substring(0, url.indexOf(':')))) {
					preferredProxy = i;
				}
			}
		}
	}

	/**
	 * Open a connection under which streams can be multiplexed.
	 * 
	 * @param headers A header array sent to the proxy/server; the values are remembered and
	 *                only headers that changed since the last request are sent again.
	 * @return the new stream, or null when all proxies have been tested.
	 */
	public synchronized static SocketStream open(Object[] headers, int[] intHeaders, int slot) throws IOException {
		SocketMaster socketMaster = (masters.size()>slot) ? (SocketMaster)masters.elementAt(slot) : null;
		
		if (connectionTest) {
			log("connection", "Starting the connection test.");
			if (socketMaster != null) {
				log("connection", "Closing old socket.");
				socketMaster.close();
				socketMaster = null;
			}
			
			if (Utils.disableSockets) {
				connectionType = CONNECTION_TYPE_HTTP;
			}

			while (true) {
				if (testingProxy >= 0 && Config.PROXY_URLS[testingProxy].startsWith("http://")) {
					if (tryEnablingFilter && !enableFiltering) {
						enableFiltering = true;
					} else {
						testingProxy += 1;
						enableFiltering = false;
					}
				} else {
					testingProxy += 1;
					enableFiltering = false;
				}
				tryEnablingFilter = false;
				
				if (testingProxy >= Config.PROXY_URLS.length) {
					testingProxy = -1;
					return null;
				}
				
				if (connectionType != 
					(Config.PROXY_URLS[testingProxy].startsWith("socket://")
					 ? CONNECTION_TYPE_HTTP : CONNECTION_TYPE_SOCKET)) {
					break;
				}
			}
			
			log("connection", "Testing proxy="+testingProxy + ": " + Config.PROXY_URLS[testingProxy]
							  + "(filtering: " + enableFiltering + ")");
			preferredProxy = testingProxy;

			if (socketMaster != null) {
				socketMaster.context = null;
				socketMaster.persistentZup = null;

				socketMaster.currentProxy = preferredProxy;
			}

			revokeKey();
			Utils.writeSettings(false);
		} else if (socketMaster != null) {

			long diff = System.currentTimeMillis() - lastSocketActivity;
			if (diff > SOCKET_IDLE_TIME) {
				log("Closing idle connection.");
				socketMaster.close();
				socketMaster = null;
			}
		} 
		
		lastSocketActivity = System.currentTimeMillis();
		if (socketMaster == null) {
			socketMaster = new SocketMaster(slot);
			if (Config.PROXY_URLS[socketMaster.currentProxy].startsWith("socket://")) {
				if (masters.size()<=slot) {
					masters.setSize(slot+1);
				}
				masters.setElementAt(socketMaster,slot);
			}
		}

		return socketMaster.makeRequest(headers, intHeaders);
	}

	private synchronized SocketStream makeRequest(Object[] headers, int[] intHeaders) throws IOException {
		
		requestUrl = (String)headers[Const.HDR_URL];
		requestFormVars = (String)headers[Const.HDR_VARIABLES];

		secure = Utils.entropy >= Utils.WANTED_ENTROPY;
		
		encryptSecret();

		setTimeout(RECEIVE_TIMEOUT);
		
		int id = 1;
		
		while (getStreamById(id) != null) id++;

		SocketStream ss = new SocketStream();
		streamsVector.addElement(ss);
		ss.socketMaster = this;
		ss.id = id;
		
		lastId   = id;
		
		int keySeq = 0;
		int len = 0;

		if (!connected) {
			if (Utils.useEncryption) {
				keySeq = generateKeys();
				
				if (keySeq < 0) {
					log("crypt", "Request public key");						
					setupSendBuffer(CONTEXT_LENGTH + 3);
					baosSendBuffer.write(1);
					baosSendBuffer.write(1);
					baosSendBuffer.write(MTLS_REQUEST_PUBLIC_KEY);
					
					Utils.getRandom(newSalt);
					System.arraycopy(newSalt, 0, salt, 0, SALT_SIZE);
					baosSendBuffer.write(salt);
					
					Utils.runAsNewThread(this);
					return ss;
				}
			}

			byte[] initBuffer = (Utils.getCookie(0) + "\u0000" + Config.BRANDING + "\u0000").getBytes();
			
			if (Utils.useEncryption) {				
				len += PACKET_OVERHEAD + 31 + initBuffer.length + mtlsCookie.length + (isSecure()?Utils.getCookie(1).length():0) + encryptedSecret.length;				
			}

			this.zup = persistentZup;
			persistentZup = null;

			if (pendingRequests > 0) {
				this.context = null;
				this.zup = null;
				pendingRequests = 0;
			}
			if (context != null) {
				len += PACKET_OVERHEAD + context.length;
			} else {
				for (int i=0; i<Const.HDR_COUNT; i++) {
					lastHeaders[i] = null;
					lastIntHeaders[i] = 0;
				}
				this.zup = null;
				log("request", "lastHeaders cleared (no context).");
			}

			if (this.zup == null) len += PACKET_OVERHEAD;			
		}

		intHeaders[Const.HDR_OBML2D_VERSION] = Const.CURRENT_OBML2D_VERSION;
		headers[Const.HDR_HOST] = Utils.getCookie(0);
		headers[Const.HDR_STATE_COOKIE] = Utils.getCookie(2);
		if (!Utils.useEncryption) {
		    // The user cookie only goes into the clear headers when encryption is off.
		    headers[Const.HDR_COOKIE] = Utils.getCookie(1);
		}

		// establish what fonts we know about
		if (Utils.fontHeader == null) {
			Utils.updateFontHeader(false);
		}
		headers[Const.HDR_FONT] = Utils.fontHeader;

		// inform proxy if resources were successfully downloaded
		intHeaders[Const.HDR_RESOURCE] = Utils.isResourcesDownloaded ? 0 : 8;
		
		int reqLength = 4;
		lastPayloadSize = 0;
		
		for (int i=0; i<Const.HDR_COUNT; i++) {
			if (headers[i] != null) {
				if (headers[i] instanceof byte[] && (!(lastHeaders[i] instanceof byte[]) || !Utils.equals((byte[])headers[i], (byte[])lastHeaders[i]))) {
					reqLength += 1 + 2 + 4 + ((byte[])headers[i]).length;
				} else if (headers[i] instanceof Hashtable && ((Hashtable)headers[i]).size() != 0) {
					files = (Hashtable)headers[i];
					lastPayloadSize = 1 + 2 + 4;
					Enumeration e = files.keys();
					while (e.hasMoreElements()) {
						String name = (String)e.nextElement();
						Object[] data = (Object[])files.get(name);
						lastPayloadSize += 2 + Utils.getUTFSize(name);
						lastPayloadSize += 2 + Utils.getUTFSize((String)data[0]);
						lastPayloadSize += 4 + ((Integer)data[1]).intValue();
					}
				} else if (!(lastHeaders[i] != null && headers[i].equals(lastHeaders[i]))) {
					if (headers[i] instanceof String) {
						int utfSize = Utils.getUTFSize((String)headers[i]);
						reqLength += utfSize + (utfSize <= 254 ? 4 : 1+2+2+2);
					}
				}
			} else if (lastIntHeaders[i] != intHeaders[i] || lastHeaders[i] != null) {
				reqLength += intHeaders[i] <= 254 ? 4 : 1 + 2 + 4;
			}
		}
		
		int requestSize = len + (2*PACKET_OVERHEAD + reqLength + PACKET_OVERHEAD * (reqLength / MAX_PACKET_PAYLOAD));
		
		setupSendBuffer(requestSize);

		DataOutputStream dos = new DataOutputStream(baosSendBuffer);
		
		int encryptPos = 0;
		
		if (!connected) {
			if (Utils.useEncryption) {
				dos.write(1);
				dos.write(1);
				dos.write(MTLS_NEW_SECRET);
				
				dos.write(newSalt, 0, SALT_SIZE);
				
				dos.write(mtlsCookie);
				dos.writeShort(keySeq);
				dos.write(encryptedSecret);

				int pos = baosSendBuffer.size();
				log("cookie", "Writing cookie_id (length "+Utils.getCookie(1).length()+" bytes) if secure, secure is "+isSecure());
				dos.writeUTF(isSecure() ? Utils.getCookie(1) : "");
				
				clientWriteHMAC.update(baosSendBuffer.getBuf(), 2, baosSendBuffer.size()-2);
				serverWriteHMAC.update(baosSendBuffer.getBuf(), 2, baosSendBuffer.size()-2);
				
				clientWriteHMAC.hmac(baosSendBuffer.getBuf(), baosSendBuffer.size(), 16);
	
				baosSendBuffer.setSize(baosSendBuffer.size() + 16);
				
				clientWriteKey.process(baosSendBuffer.getBuf(), pos, baosSendBuffer.size()-pos);
				
				encryptPos = baosSendBuffer.size();
			}
			
			byte[] initBuffer = (Utils.getCookie(0) + "\u0000" + Config.BRANDING + "\u0000").getBytes();
			
			writePacketHeader(PACKET_TYPE_VERSION, SOCKET_PROTOCOL_VERSION, initBuffer.length);
			dos.write(initBuffer);
			
			if (this.context != null) {
				log("Using context: " + Utils.byteArrayToHexString(this.context, 0, this.context.length));
				writePacketHeader(PACKET_TYPE_CONTEXT, 0, CONTEXT_LENGTH);
				dos.write(this.context);
			}
			if (this.zup == null) {
				log("Requesting new zup.");
				writePacketHeader(PACKET_TYPE_CREATE_DEFLATE, 0, 0);
			}
		}

		pendingRequests ++;

		writePacketHeader(PACKET_TYPE_CONNECTION, id, 0);
		writePacketHeader(PACKET_TYPE_REQUEST2, id, Math.min(reqLength, MAX_PACKET_PAYLOAD));
			
		dos.writeInt(reqLength - 4 + lastPayloadSize);
		
		for (int i=0; i<Const.HDR_COUNT; i++) {
			if (headers[i] != null) {
				if (headers[i] instanceof byte[] && (!(lastHeaders[i] instanceof byte[]) || !Utils.equals((byte[])headers[i], (byte[])lastHeaders[i]))) {
					log("request", i + ": byte[] length=" + ((byte[])headers[i]).length +
							" data=" + Utils.byteArrayToHexString((byte[])headers[i], 0, ((byte[])headers[i]).length));
					dos.write(1);
					dos.writeShort(i);
					dos.writeInt(((byte[])headers[i]).length);
					dos.write((byte[])headers[i]);
				} else if (headers[i] instanceof Hashtable && ((Hashtable)headers[i]).size() > 0) {
					log("request", i + ": Hashtable payload size=" + (lastPayloadSize));
				} else if (!(lastHeaders[i] != null && headers[i].equals(lastHeaders[i]))) {
					if (headers[i] instanceof String) {
						log("request", i + ": String length=" + ((String)headers[i]).length() + " value=\"" + headers[i] + 
								"\" UTF size=" + Utils.getUTFSize((String)headers[i]));					
						if (Utils.getUTFSize((String)headers[i]) <= 254) {
							dos.write(0);
							dos.write(i >> 16);
							/* The first byte of the UTF length is replaced by the
							 * header index, the server UTF decoding routine is limited.
							 */
							int pos = baosSendBuffer.size();
							dos.writeUTF((String)headers[i]);
							baosSendBuffer.getBuf()[pos] = (byte)i;
						} else {
							dos.write(1);
							dos.writeShort(i);
							dos.writeShort(0);
							dos.writeUTF((String)headers[i]);
						}
					}
				}
			} else if (lastIntHeaders[i] != intHeaders[i] || lastHeaders[i] != null) {
				int val = intHeaders[i];
				log("request", i + ": int value=" + val);
				if (val <= 254) {
					dos.write(2);
					dos.writeShort(i);
					dos.write(val);
				} else {
					dos.write(3);
					dos.writeShort(i);
					dos.writeInt(val);
				}
			}
			lastHeaders[i] = headers[i];
			lastIntHeaders[i] = intHeaders[i];			
		}
		
		// Split the request into several packets if it exceeds the maximal payload.
		int pos = baosSendBuffer.size() - reqLength;
		
		while (reqLength > MAX_PACKET_PAYLOAD) {
			System.arraycopy(baosSendBuffer.getBuf(), pos + MAX_PACKET_PAYLOAD,
 					         baosSendBuffer.getBuf(), pos + MAX_PACKET_PAYLOAD + PACKET_OVERHEAD,
					         reqLength - MAX_PACKET_PAYLOAD);
			pos += MAX_PACKET_PAYLOAD + PACKET_OVERHEAD;
			reqLength -= MAX_PACKET_PAYLOAD;
		
			baosSendBuffer.setSize(pos - PACKET_OVERHEAD);
			
			writePacketHeader(PACKET_TYPE_REQUEST2, id, Math.min(reqLength, MAX_PACKET_PAYLOAD));
		}
		
		log("request", "Buffer size=" + baosSendBuffer.getBuf().length + " requestSize=" + requestSize);
		
		baosSendBuffer.setSize(requestSize);

		encryptPackets(encryptPos);
		
		connected = true;
		
		Utils.runAsNewThread(this);
		
		return ss;
	}
	
	private void appendPayload() throws IOException {
		if (files == null) return;
		
		int priority = Thread.currentThread().getPriority(); 
		
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		uploadProgress = 0;
		
		byte[] buf = baosSendBuffer.getBuf();
		Utils.sessionBytes += buf.length;
		Utils.totalBytes += buf.length;
		dos.write(buf);

		setupSendBuffer(PACKET_OVERHEAD + 7);
		writePacketHeader(PACKET_TYPE_REQUEST2, lastId, 7);
		
		SocketStream ss = getStreamById(lastId);
		
		DataOutputStream out = new DataOutputStream(baosSendBuffer);		
		out.write(1);
		out.writeShort(Const.HDR_PAYLOAD);
		out.writeInt(lastPayloadSize - 7);
		
		encryptPackets(0);
		
		InputConnection inputConnection = null;
		InputStream is = null;
		
		try {
			for (Enumeration e = files.keys(); !ss.closed && e.hasMoreElements(); ) {
				byte[] ba = baosSendBuffer.getBuf();
				Utils.sessionBytes += ba.length;
				Utils.totalBytes += ba.length;
				dos.write(ba);

				String name = (String)e.nextElement();
				Object[] data = (Object[])files.get(name);
	
				int headerLength = Utils.getUTFSize(name) + Utils.getUTFSize((String)data[0]) + 4 + 4;
				
				setupSendBuffer(PACKET_OVERHEAD + headerLength);
				writePacketHeader(PACKET_TYPE_REQUEST2, lastId, headerLength);
		
				out = new DataOutputStream(baosSendBuffer);
				
				out.writeUTF(name);
				out.writeUTF((String)data[0]);
				
				int fileSize = ((Integer)data[1]).intValue();
				out.writeInt(fileSize);
	
				encryptPackets(0);
	
				if (data[2] instanceof String) {
					inputConnection = Browser.app.filesys.get((String)data[2]);
					is = inputConnection.openInputStream();
				} else {
					is = new ByteArrayInputStream((byte[])data[2]);
				}
				
				byte[] chunk = new byte[4096];
				
				int readLen = 0;
				int len;
				
				while (!ss.closed && (len = is.read(chunk)) > -1 && readLen < fileSize) {
					readLen += len;
					uploadProgress += len;
					
					ba = baosSendBuffer.getBuf();
					
					Utils.sessionBytes += ba.length;
					Utils.totalBytes += ba.length;
					dos.write(ba);
					if (!(connection instanceof HttpConnection) || Utils.flushPayloadHTTP) {
						dos.flush();
					}
					setTimeout(RECEIVE_TIMEOUT);
					
					setupSendBuffer(PACKET_OVERHEAD + len);
					writePacketHeader(PACKET_TYPE_REQUEST2, lastId, len);
					
					out = new DataOutputStream(baosSendBuffer);
					out.write(chunk, 0, len);
					
					encryptPackets(0);					
				}
				
				Utils.closeGeneric(is);
				Utils.closeGeneric(inputConnection);
			}
		} finally {
			Utils.closeGeneric(is);
			Utils.closeGeneric(inputConnection);
	
			Thread.currentThread().setPriority(priority);
			
			files = null;
			uploadProgress = -1;
			Browser.app.repaintProgress();
		}
	}

	private void setupSendBuffer(int size) {
		baosSendBuffer = new DirectByteArrayOutputStream(size);
	}
	
	private void writePacketHeader(int type, int id, int len) throws IOException {
		if (Utils.useEncryption) {
			baosSendBuffer.setSize(baosSendBuffer.size() + 4);
		}

		baosSendBuffer.write((len + 2) >> 8);
		baosSendBuffer.write((len + 2));
		
		baosSendBuffer.write(type);
		baosSendBuffer.write(id);
	}
	
	private void encryptPackets(int pos) throws IOException {
		if (Utils.useEncryption) {
			int i = pos;
			
			while (i < baosSendBuffer.size()) {
				int len = Utils.readUnsignedShort(baosSendBuffer.getBuf(), i + PAYLOAD_OFFSET - 4);
				
				clientWriteHMAC.update(seqNumDataWrite++);
				clientWriteHMAC.update(baosSendBuffer.getBuf(), i + PAYLOAD_OFFSET - 4, 2 + len);
				
				clientWriteHMAC.hmac(baosSendBuffer.getBuf(), i, 4);
							
				log("dump_network", "Sending packet type="+baosSendBuffer.getBuf()[i + 6]+" id="+baosSendBuffer.getBuf()[i + 7]+" length="+len+" data: " + Utils.byteArrayToHexString(baosSendBuffer.getBuf(), i + PAYLOAD_OFFSET - 2, len) + " \"" + Utils.byteArrayToASCIIString(baosSendBuffer.getBuf(), i + PAYLOAD_OFFSET - 2, len) + "\"");

				i += len + PAYLOAD_OFFSET - 2;
			}
			clientWriteKey.process(baosSendBuffer.getBuf(), pos, baosSendBuffer.size() - pos);
		}
	}
		
	private void flushSendBuffer() throws IOException {
		byte[] buf = baosSendBuffer.getBuf();
		baosSendBuffer = null;
		
		writeState = 1;
		dos.write(buf);	
		writeState = 2;
		
		Utils.sessionBytes += buf.length;
		Utils.totalBytes += buf.length;

		if (connection instanceof SocketConnection) {
			dos.flush();
		}
		
		writeState = 3;
	}
	
	private void read(int offset, int len) throws IOException {
		log("dump_network", "Trying to read "+len+" bytes");
		
		if (Utils.debug("dump_network")) {
			int i = 0;
			try {			
				while (i < len) {
					int j = dis.read(inputBuffer, offset+i, len - i);
					if (j < 0) {
						throw new IOException("MSS: EOF");
					}
					i += j;
				}
			} finally {
				log("dump_network", "Received: " + Utils.byteArrayToHexString(inputBuffer, offset, i) + " \"" +
									Utils.byteArrayToASCIIString(inputBuffer, offset, i) + "\"");
			}
		} else {
			dis.readFully(inputBuffer, offset, len);
		}
		Utils.sessionBytes += len;
		Utils.totalBytes += len;
	}
	
	
	public void run() {
		try {
			if (Utils.samsungDNSKickstart) {
				Utils.samsungDNSKickstart = false;

				// Open throwaway connections first to warm up the device's DNS.
				final Runnable kickstart = new Runnable() {
					public void run() {
						HttpConnection con;
						try {
							log("Creating kickstart connection, thread="+Thread.currentThread());
							con = (HttpConnection)Connector.open(Config.PROXY_URLS[1], Connector.READ_WRITE, true);
							log("Kickstart thread notify, thread="+Thread.currentThread());
							Utils.mutexNotify(this);
							log("Creating kickstart connection, thread="+Thread.currentThread());
							DataInputStream dis = con.openDataInputStream();					
							log("Kickstart thread closing 1, thread="+Thread.currentThread());
							dis.close();
							log("Kickstart thread closing 2, thread="+Thread.currentThread());
							con.close();
							log("Kickstart thread done, thread="+Thread.currentThread());
						} catch (Throwable e) {
							log(e, "Kickstart thread caught exception, thread="+Thread.currentThread());
						}
					}
				};

				
				log("Starting kickstart 1");
				Utils.runAsNewThread(kickstart);				
				log("Waiting kickstart 1, 1");
				Utils.mutexWait(kickstart, CONNECTION_TEST_TIMEOUT);
				log("Waiting kickstart 1, 2");
				Utils.mutexWait(kickstart, SOCKET_TIMEOUT / 2);				
				
				log("Starting kickstart 2");
				Utils.runAsNewThread(kickstart);
				log("Waiting kickstart 2, 1");
				Utils.mutexWait(kickstart, CONNECTION_TEST_TIMEOUT);
				log("Waiting kickstart 2, 2");
				Utils.mutexWait(kickstart, SOCKET_TIMEOUT / 2);
				log("Kickstart completed.");
			}

			String currentProxyLocal = Config.PROXY_URLS[currentProxy];
			log("zerorating", "Using proxy: " + currentProxyLocal);
			
			setTimeout(connectionTest ? CONNECTION_TEST_TIMEOUT : RECEIVE_TIMEOUT);
			
			boolean prevConnected = connection != null;
			
			if (currentProxyLocal.startsWith("socket://")) {
				if (dos == null) {
					openState = 1;
					
					SocketConnection sc = (SocketConnection)Connector.open(currentProxyLocal, Connector.READ_WRITE, !Utils.disableConnectorOpenTimeouts);
					
					connection = sc;
	
					openState = 2;

					sc.setSocketOption(SocketConnection.LINGER, 0);
	
					openState = 3;
	
					dos = sc.openDataOutputStream();
	
					openState = 4;
	
					dis = sc.openDataInputStream();
					
					openState = 5;
				} else {
					setTimeout(SOCKET_TIMEOUT);
				}
				
				appendPayload();
				flushSendBuffer();				
			} else {
				openState = 9;					
				String prefix = currentProxyLocal;
				String url;		

				// For "b:" and "javascript:" requests the referrer is appended instead of the request URL.
				if (requestUrl != null && (requestUrl.startsWith("b:") || requestUrl.startsWith("javascript:"))) {
					log("connection", "Trying to use referrer for URL appending instead of request URL.");
					url = processURL((String)lastHeaders[Const.HDR_REFERRER], null);
				} else if (requestUrl != null && requestUrl.startsWith("<imgs>")) {
					log("connection", "<imgs> prefix detected in URL. Using the remaining URL for URL appending instead of request URL.");
					url = processURL(requestUrl.substring(6), null);
				} else {
					url = processURL(requestUrl, requestFormVars);
				}
				
				if ("".equals(url)) {
					url = requestUrl;
				}
				
				log("connection", "Processed URL: " + url);
				
				String proxyUrl = prefix + url;
				
				log("connection", "Real proxy url used: " + proxyUrl);
				
				HttpConnection hc = (HttpConnection)Connector.open(proxyUrl, Connector.READ_WRITE, !Utils.disableConnectorOpenTimeouts);
				
				connection = hc;
				
				openState = 10;

				hc.setRequestMethod("POST");
				hc.setRequestProperty("Content-Type", "application/xml");
				log("connection", "Attempt number:" + lastIntHeaders[Const.HDR_RETRY]);
				if (proxyUrl.indexOf("10.0.0.172") != -1) {
					hc.setRequestProperty("X-Online-Host", "");						
				}
				if (enableFiltering) {
					hc.setRequestProperty("X-OperaMini-URL", url);
				}

				openState = 11;
				
				dos = hc.openDataOutputStream();
				
				appendPayload();
				
				flushSendBuffer();
				
				dos.close();
				dos = null;
				openState = 12;
				
				dis = hc.openDataInputStream();
				
				openState = 13;
				
				int responseCode = hc.getResponseCode();
				
				log("Content type: " + hc.getType());
				log("Content length: " + hc.getLength());
				log("Response code: " + responseCode);

				if (responseCode == 302 && 
						("http://proxy-a.example:80/".equals(SocketMaster.getPreferredProxy()) 
						 			|| "http://proxy-b.example:80/".equals(SocketMaster.getPreferredProxy()) 
						 			|| Config.VFG_302_ALLOW)) {
					String location = hc.getHeaderField("Location");
					
					close();
					
					log("connection", "Got " + responseCode + " - redirecting to: " + location);
					
					Browser.app.openURL(location);
				}
				
				if (responseCode == 502) {
					log("connection", "Got 502 - Bad gateway");
					
					if (!connectionTest) {
						connectionTest = true;
						testingProxy = -1;
					} else {
						tryEnablingFilter = true;
					}
					
					closeAllStreams(RECONNECT_CONNECTION_TEST);
					close();
				}
				
				if (responseCode == 403) {
					log("connection", "Got 403 - Forbidden");
					
					StringBuffer sb = new StringBuffer();
					
					int b;
					while ((b = dis.read()) != -1) {
						sb.append((char)b);
					}
					
					close();
					
					blockInfoUrl = sb.length() > 0 ? sb.toString() : null;
				
					// internal block info page
					Browser.app.openURL(Utils.encodeInternalURL(62));
				}					
				
				if (responseCode == 200 && !Utils.useEncryption) {
					if (connectionTest) {
						log("connection", "Finishing connection test.");
						finishConnectionTest();
					}
				}
			}

			if (prevConnected) {
				return;
			}

			if (Utils.useEncryption) {
				read(0, 5);
				
				switch (inputBuffer[0]) {
				case MTLS_NEW_PUBLIC_KEY: {
					log("crypt", "Got new public key.");
					revokeKey();
					
					int keyLength = ((inputBuffer[1] & 0xff) << 2) + 128;
					int cookieLength = (inputBuffer[2] & 0xff);
					
					log("crypt", "keyLength=" + keyLength + " cookieLength=" + cookieLength + " full length=" + (4 + 167 + cookieLength + keyLength));
					
					read(5, 167 + cookieLength + keyLength - 1);
		
					byte[] newCookie = new byte[cookieLength + 1];
					
					System.arraycopy(inputBuffer, 2, newCookie, 0, cookieLength + 1);
					
					int[] sig = Utils.toIntArray(inputBuffer, 3 + cookieLength, SIGNATURE_LENGTH);
					int[] mod = Utils.toIntArray(inputBuffer, 3 + cookieLength + SIGNATURE_LENGTH, keyLength);
					long expire = Utils.readLong(inputBuffer, 3 + cookieLength + SIGNATURE_LENGTH + keyLength);
					
					mtlsCookie = newCookie;
					signature = sig;
					encryptModulus = mod;
					keyExpire = expire;
	
					finishConnectionTest();					
					
					if (isKeyExpired()) {
						revokeKey();
						error = Utils.getString(Utils.STR_ID_CERT_VERIFICATION_FAILED);
					} else {
						closeAllStreams(RECONNECT_NEW_PUBLIC_KEY);
					}
					close();
					
					return;
				}
				
				case MTLS_CHANGE_CIPHER:
					log("crypt", "Got change cipher.");
					serverWriteKey.process(inputBuffer, 1, 4);
					serverWriteHMAC.hmac(inputBuffer, 5, 4);
					
					if (inputBuffer[1] != inputBuffer[5] || inputBuffer[2] != inputBuffer[6] ||
						inputBuffer[3] != inputBuffer[7] || inputBuffer[4] != inputBuffer[8]) {
						log("crypt", "Invalid HMAC in change cipher.");
						close();
						return;
					}
					break;
				case 'H': {
					log("connection", "Got HTTP response (or something else invalid)");

					// check for 502 response
					read(5, 7);
					if (Utils.readInt(inputBuffer, 8) == 540356658) {
						log("connection", "Got 502 - Bad gateway over socket");
						
						if (!connectionTest) {
							connectionTest = true;
							testingProxy = -1;
						}
						connectionType = CONNECTION_TYPE_ANY;
						closeAllStreams(RECONNECT_CONNECTION_TEST);
					}
					
				}
				default:					
					log("crypt", "Got unknown data.");
					close();
					return;
				}
			}

			processPackets(false);
		} catch (Throwable e) {
			if (Utils.debug("socket")) {
				log(e, "SocketMaster.run");
			}
			
			if (error == null) {
				// The error code packs the open, read and write states.
				error = Integer.toString((openState << 8) + (readState << 4) + writeState, 16)
							+ '\n' + e.getClass().getName() + ": " + e.getMessage();
			}
			close();
		}
	}

	/** Process packets received from the server.
	 *  @param savePending if true, return after the next compressed data packet has been fed to the zup.
	 */
	
	void processPackets(boolean savePending) throws IOException {
		for (;;) {
			readState = 1;
			read(0, PAYLOAD_OFFSET - 2);
			readState = 2;
			setTimeout(RECEIVE_TIMEOUT);
			
			if (Utils.useEncryption) {
				serverWriteKey.process(inputBuffer, 0, 6);
			}
			
			int length = Utils.readUnsignedShort(inputBuffer, PAYLOAD_OFFSET - 4); 
	
			if (length > MAX_DATA_SIZE) {
				log("crypt", "Invalid data length: " + length);
				throw new IOException();
			}
	
			readState = 3;			
			read(PAYLOAD_OFFSET - 2, length);
			readState = 4;
			
			if (Utils.useEncryption) {
				// Decrypt packet data
				serverWriteKey.process(inputBuffer, 6, length);
	
				serverWriteHMAC.update(seqNumDataRead++);
				serverWriteHMAC.update(inputBuffer, 4, length + 2);
				
				// Validate HMAC
				serverWriteHMAC.hmac(inputBuffer, BUFFER_SIZE - 4, 4);
				
				if (inputBuffer[BUFFER_SIZE - 4] != inputBuffer[0] || inputBuffer[BUFFER_SIZE - 3] != inputBuffer[1] ||
					inputBuffer[BUFFER_SIZE - 2] != inputBuffer[2] || inputBuffer[BUFFER_SIZE - 1] != inputBuffer[3]) {
					log("crypt", "Invalid HMAC in data.");
					
					throw new IOException();
				}
			}
			
			log("dump_network", "Decoded: " + Utils.byteArrayToHexString(inputBuffer, PAYLOAD_OFFSET - 2, length) + " \"" + Utils.byteArrayToASCIIString(inputBuffer, PAYLOAD_OFFSET - 2, length) + "\"");
			
			int type = inputBuffer[PAYLOAD_OFFSET - 2];
			int id = inputBuffer[PAYLOAD_OFFSET - 1];
			length -= 2;
			
			log("Received packet type=" + type + " id=" + id + " length=" + length);
			
			lastSocketActivity = System.currentTimeMillis();

			switch (type) {
			case PACKET_TYPE_CDATA: {
				zup.setStream(this);
				zup.setInput(inputBuffer, PAYLOAD_OFFSET, length);				
				if (savePending) {
					return;
				} 
			} /* fall-through */
			case PACKET_TYPE_DATA: {
				SocketStream ss = getStreamById(id);

				int offset = PAYLOAD_OFFSET;
				
				outer: for (;;) {
					while (true) {
						if (ss == null) {
							// The reader is gone; discard any compressed data still pending.
							if (type == PACKET_TYPE_CDATA) {
								while (true) {
									if (zup.read(null, 0, 1024) > 0)
										continue;
									break;
								}
							}
							break outer;
						}

						if (ss.targetBuffer != null) {
							break;
						} else if (!ss.closed) {
							Utils.mutexWait(ss, 1000);
						} else {
							ss = null;
						}						
					}
					
					int len = Math.min(ss.targetLength, length);			
					int read;
					boolean packetDone;
					
					if (type == PACKET_TYPE_DATA) {
						System.arraycopy(inputBuffer, offset, ss.targetBuffer, ss.targetOffset, len);
						
						read = len;
						packetDone = len == length;

						ss.streamReadByteCounter += len;
					} else {
						read = zup.read(ss.targetBuffer, ss.targetOffset, ss.targetLength);
						packetDone = read == 0;
						
						ss.streamReadByteCounter += zup.getLastReadCounter();
					}
					
					log("Delivered " + read + " bytes.");
				
					ss.targetLength = read;
					ss.targetBuffer = null;
					
					Utils.mutexNotify(ss);
					
					offset += len;
					length -= len;
					
					if (packetDone)
						break;
				}
				
				break;
			}
			case PACKET_TYPE_TIMEOUT:					
				log("SocketMaster: Server is about to kill the socket, closing down...");
				closeAllStreams(RECONNECT_SERVER_TIMEOUT);
				close();
				break;
			case PACKET_TYPE_CLOSE:
				log("SocketMaster: Close packet found with id " + id);							
				close(id, PACKET_TYPE_CLOSED);
				break;
			case PACKET_TYPE_CLOSED:
				log("SocketMaster: Closed packet found with id " + id);
				removeStream(id);
				break;
			case PACKET_TYPE_CONNECTION_OK:
				log("SocketMaster: Server accepted connection " + id);
				pendingRequests = Math.max(pendingRequests - 1, 0);
				Utils.updateFontHeader(false);
				break;
			case PACKET_TYPE_CONTEXT:
				if (!secure) {
					break;
				}
				
				if (context != null) {
					System.arraycopy(inputBuffer, PAYLOAD_OFFSET, context, 0, CONTEXT_LENGTH);
					closeAllStreams(RECONNECT_CONTEXT);
				} else {
					context = new byte[CONTEXT_LENGTH];							
					System.arraycopy(inputBuffer, PAYLOAD_OFFSET, context, 0, CONTEXT_LENGTH);
				}
				
				log("SocketMaster: New context: " + Utils.byteArrayToHexString(context, 0, context.length));
				
				break;
			case PACKET_TYPE_CREATED_DEFLATE: 
				log("SocketMaster: Creating new deflate context and hooking it into the input stream");
				zup = new Zup(32768);
				break;
			case PACKET_TYPE_MESSAGE: {
				String msg = Utils.getUTFString(inputBuffer, PAYLOAD_OFFSET);
				Browser.app.openAlert("Server says", msg);
				break;
				}
			case PACKET_TYPE_HTTP_PING: {
				char[] chars = new char[length];
				int n = Utils.decodeUTF(inputBuffer, PAYLOAD_OFFSET, length, chars, 0);
				String url = new String(chars, 0, n);					
				log("httpping", "HTTP ping: " + url);
				
				Utils.runAsNewThread(new HTTPPong(url));
				break;
				}
			default:
				log("SocketMaster: Unknown packet type: " + type + " (length " + length + " bytes)");
			}
		}
	}	

	private void finishConnectionTest() throws IOException {
		Utils.everConnectedSession = true;
		connectionType = getPreferredProxy().startsWith("socket://")
		                 ? CONNECTION_TYPE_SOCKET : CONNECTION_TYPE_HTTP;
		
		if (connectionTest) {
			log("connection", "Connection test finished, proxy=" + preferredProxy + ": "
					+ Config.PROXY_URLS[preferredProxy]);
		}
		connectionTest = false;
		
		Utils.everConnected = true;
		
		Utils.writeSettings(false);
	}

	synchronized void close(int id, int type) {
		log("close(" + id + ", " + type + ")");
		SocketStream ss = getStreamById(id);
		if (ss == null || ss.sentClose) {
			return;
		}
		
		if (type == PACKET_TYPE_CLOSED) {
			removeStream(id);
		}
		
		ss.closed = true;
		ss.sentClose = true;
		
		if (connection instanceof HttpConnection) {
			return;
		}
		
		try {
			setupSendBuffer(PACKET_OVERHEAD);
			writePacketHeader(type, id, 0);
			encryptPackets(0);			
			flushSendBuffer();
		} catch (Throwable e) {
			close();
		}		
	}

	private void close() {
		log("SocketMaster.close()");
		baosSendBuffer = null;
		
		if (masters.size()>slot) {
			masters.setElementAt(null,slot);
		}

		final DataOutputStream _dos = dos;
		final DataInputStream _dis = dis;
		final Connection _connection = connection;
		
		Utils.runAsNewThread(new Runnable() {
			public void run() {
				Utils.closeGeneric(_dos);
				Utils.closeGeneric(_dis);
				Utils.closeGeneric(_connection);
			}
		});
		dos = null;
		dis = null;
		connection = null;	
		closeAllStreams(0);
	}
	
	private synchronized void closeAllStreams(int reconnect) {
		log("closeAllStreams(" + reconnect + ")");

		for (int i=0; i<streamsVector.size(); i++) {
			SocketStream ss = (SocketStream)streamsVector.elementAt(i);
			ss.reconnect |= reconnect;
			ss.closed = true;			
		}
		
		streamsVector.removeAllElements();
	}
	
	private synchronized void removeStream(int id) {
		SocketStream ss = getStreamById(id);
		if (ss != null) {
			streamsVector.removeElement(ss);
		}
	}
	
	private synchronized SocketStream getStreamById(int id) {
		for (int i=0; i<streamsVector.size(); i++) {
			SocketStream ss = (SocketStream)streamsVector.elementAt(i);
			if (ss.id == id) {
				return ss;
			}
		}
		return null;
	}

	/**
	 * Set the time in milliseconds for the socket to close down if no action has been performed.
	 */
	private void setTimeout(int millis) {
		lastActivity = System.currentTimeMillis();
		timeoutTime = millis;
	}

	/**
	 * Close the connection and throw an exception if nothing happened within the timeout.
	 */
	void checkTimeout(SocketStream ss) throws IOException {
		int timeout = timeoutTime;
		long now = System.currentTimeMillis();
		
		long diff = lastActivity + timeout - now; 
		
		if (diff < 0) {
			ss.reconnect = timeout == SOCKET_TIMEOUT ? RECONNECT_SOCKET_TIMEOUT : 0;
			ss.timeout = true;
			close();
			throw new IOException();
		}
	}

	String getError() {
		return error;
	}

	void finishRequest(SocketStream ss) {
		log("Saving zup");
		
		persistentZup = this.zup;
		
		if (!isSecure()) {
			log("Closing insecure connection.");
			close();
			context = null;
			persistentZup = null;
		}
	}

	boolean isSecure() {
		return secure;
	}
	
    private static String modifyUrl(String url) {
        int len = url.length();
        int colon = url.indexOf(':');
        int slash = url.indexOf(":/");
        /* Had a http:// URL
         */
        if (slash >= 0 && slash <= 10)
            return url;
        /* Do we have the form
         * <hostname>:<port> ?
         */
        if (colon != -1 && slash == -1) {
            /* <hostname>:
             */
            if (colon + 1 == len)
                return url;
            char ch = url.charAt(colon + 1);
            /* <hostname>:<nondigit>
             */
            if (ch < '0' || ch > '9')
                return url;
        }
        return "http://" + url;
    }

	private static String escapeFormVars(String formVars) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < formVars.length(); i++) {
			char ch = formVars.charAt(i);
			if (ch > '/' && ch < ':' ||
				ch > '@' && ch < '[' ||
				ch > '`' && ch < '{' ||
			    "-_.~".indexOf(ch) != -1 ||
			    "%&=".indexOf(ch) != -1)
				sb.append(ch);
			else {
				sb.append('%');
				if (ch < 16)
					sb.append('0');
				sb.append(Integer.toString(ch, 16));
			}
		}
		return sb.toString();
	}

    /* URL sanitation/processing code. */
	private static String processURL(String url, String formVars) {
		if (url == null) {
			return "";
		}
		
		int index;
		boolean foundEqual;
		boolean foundAmpersand;

		url = modifyUrl(url);
		if (url == null) return "";
		
		int httpsIndex = url.indexOf("https://");	
		int firstSlashIndex = url.indexOf('/', httpsIndex + 8);
		
		StringBuffer processed = new StringBuffer(url);
		
		// Form variables are only appended to non-HTTPS URLs.
		if (formVars != null && formVars.length() > 0 && httpsIndex == -1) {
			String escapedVars = escapeFormVars(formVars);
			processed.append('?').append(escapedVars);
		} 
		
		// HTTPS URLs are cut down to scheme and host.
		if (httpsIndex != -1 && firstSlashIndex != -1) {
			processed.delete(firstSlashIndex, processed.length());
		}
		
		/**
		 * Clean up the URL:
		 */
		foundEqual = false;
		foundAmpersand = false;
		for (index = processed.length() - 1; index > -1; index--) {		
			char v = processed.charAt(index);

			switch (v) {
			case '"':
			case '<':
			case '>':
			case '\\':
			case '^':
			case '`':
			case '{':
			case '|':
			case '}':
			case '~':
			case '[':
			case ']':
			case '#':
			case ';':
				processed.deleteCharAt(index);
				break;
			default:
				if (v < 33 || v > 126) {
					processed.deleteCharAt(index);
					break;
				}

				if (v == '=') {
					foundEqual = true;
				} else if (v == '&') {
					foundEqual = foundAmpersand = false;
				} else if (v == '.') {
					foundAmpersand = true;
				}
			
				if (index > url.length() && foundEqual && foundAmpersand) processed.deleteCharAt(index);
			}
		}
		
		// Limit the URL to 127 characters.
		processed.setLength(127);
	
		int len = processed.length();
		
		if (processed.charAt(len-1) == '%') {
			processed.setLength(len-1);
		} else if (processed.charAt(len-2) == '%') {
			processed.setLength(len-2);
		}

		return processed.toString().trim();
	}
	
	static synchronized void revokeKey() {
		log("crypt", "Temporary RSA key revoked.");
		encryptModulus = null;
		signature = null;
		encryptedSecret = null;
		
		System.arraycopy(newSalt, 0, salt, 0, SALT_SIZE);
	}
	
	short generateKeys() {
		if (encryptedSecret == null) {
			return -1;
		}
		
		log("crypt", "Key seq num: " + keySeqNumber);
		log("crypt", "Salt: " + Utils.byteArrayToHexString(salt, 0, salt.length));
		log("crypt", "New salt: " + Utils.byteArrayToHexString(newSalt, 0, newSalt.length));
		
		byte[] tmp = inputBuffer;
		
		tmp[0] = (byte)(keySeqNumber >> 8);
		tmp[1] = (byte)(keySeqNumber);
		
		secretPRF.setSeed(tmp, 0, 2);
		secretPRF.next(tmp, 0);
		
		clientWriteHMAC = new HMAC(tmp, 0, 32);
		clientWriteHMAC.update(salt, 0, SALT_SIZE);
		
		secretPRF.next(tmp, 0);
		
		serverWriteHMAC = new HMAC(tmp, 0, 32);
		serverWriteHMAC.update(salt, 0, SALT_SIZE);
		
		secretPRF.next(tmp, 0);
		
		clientWriteKey = new RC4Engine(tmp, 32);
		clientWriteKey.process(tmp, 0, 1024);
		secretPRF.next(tmp, 0);
		
		serverWriteKey = new RC4Engine(tmp, 32);
		serverWriteKey.process(tmp, 0, 1024);

		return (short)(keySeqNumber++);
	}

	/**
	 * Is the key expired or valid for more than three weeks?
	 */
	static boolean isKeyExpired() {
		return keyExpire < System.currentTimeMillis() || keyExpire - 21 * 24 * 60 * 60 * 1000L > System.currentTimeMillis();
	}
	
	static synchronized void encryptSecret() {
		if (isKeyExpired() || encryptModulus == null) {
			if (Utils.debug("crypt") && encryptModulus != null) {
			     if (keyExpire < System.currentTimeMillis()) {
			         log("crypt", "Rejecting expired key.");
			     } else if (keyExpire - 21 * 24 * 60 * 60 * 1000L > System.currentTimeMillis()) {
			         log("crypt", "Rejecting long lasting key.");
			     }
			}
			log("crypt", "keyExpire=" + keyExpire + " Now=" +  System.currentTimeMillis() + " key: " + encryptModulus);

			revokeKey();
			return;
		}
	
		if (signature != null) {
			log("crypt", "Checking signature of temporary RSA key.");
			SHA256Digest dig = new SHA256Digest(); 
			byte[] signData = Utils.toByteArray(BigInteger.modPow3(signature, signModulus));
			
			log("crypt", "Signature data: " + Utils.byteArrayToHexString(signData, 0, signData.length));
			
			if (signData[0] != 0 || signData[1] != 1 || signData[signData.length - 32 - 1] != 0) {
				log("crypt", "Incorrect padding.");
				revokeKey();
				return;
			}
			
			for (int i=2; i<signData.length - 32 - 2; i++) {
				if (signData[i] != (byte)0xff) {
					log("crypt", "Incorrect padding [2].");
					revokeKey();
					return;
				}
			}
			
			dig.update((int)(keyExpire >> 32));
			dig.update((int)keyExpire);

			dig.update(Utils.toByteArray(encryptModulus), 0, encryptModulus.length * 4);
			dig.doFinal(signData, 0);
			
			log("crypt", "Key hash: " + Utils.byteArrayToHexString(signData, 0, 32));
			
			for (int i=0; i<32; i++) {
				if (signData[i] != signData[i + signData.length - 32]) {
					log("crypt", "Incorrect signature.");
					revokeKey();
					return;
				}
			}
			
			signature = null;
		}
			
		if (encryptedSecret == null) {
			log("crypt", "Encrypting...");

			PRF prf = Utils.getRandom(newSalt);
		
			byte[] paddedSecret = 
				  new byte[encryptModulus.length * 4];

			for (int i=2; i<paddedSecret.length - 32; i++) {
				while (paddedSecret[i] == 0) {
					prf.next(paddedSecret, i);
				}
			}
			
			paddedSecret[0] = 0;
			paddedSecret[1] = 2;
			paddedSecret[paddedSecret.length - 32 - 1] = 0;
			
			prf.next(paddedSecret, paddedSecret.length - 32);
			
			secretPRF.setSecret(paddedSecret, paddedSecret.length - 32, 32); 
			
			log("crypt", "Padded secret length: " + paddedSecret.length);
			
			prf.setSecret(paddedSecret, paddedSecret.length - 32, 32);
			
			encryptedSecret = Utils.toByteArray(BigInteger.modPow3(Utils.toIntArray(paddedSecret, 0, paddedSecret.length),
					encryptModulus));
			keySeqNumber = 0;
		}
		
		log("crypt", "Encrypting secret done.");
	}

	static void log(String topic, String message) {
	    Utils.log(topic, message);
	}

    static void log(String message) {
        Utils.log("socket", message);
    }

	static void log(Throwable t, String context) {
	    Utils.log(t, context);
	}
	
	static void logServer(byte[] data) throws Exception {		
		int i;
		
		for (i=0;i<masters.size();i++) {
			if (masters.elementAt(i)!=null) break;
		}
		
		SocketMaster socketMaster = (SocketMaster)masters.elementAt(i);
		
		if (socketMaster != null) {
			synchronized (socketMaster) {
				socketMaster.setupSendBuffer(PACKET_OVERHEAD + data.length);
				socketMaster.writePacketHeader(PACKET_TYPE_ERROR, 0, data.length);
				socketMaster.baosSendBuffer.write(data);
				socketMaster.encryptPackets(0);
				socketMaster.flushSendBuffer();
			}
		}
	}

	/**
	 * Modulus of the key that signs the server's temporary RSA key.
	 * The "key" system property overrides it.
	 */
	static final String signModulusString =	
			"be4813f8feadbdbfc8512dcbaff999c6c6edab5ef94f2c302907fa767bb5d3b8f7c83950cf7f011e08752e60eb383c5f6720582f7ec8258b343de4abd38799b18d75875c2830dc2893c74a625164a34e38ee707fd33971412d9f34c42f798a352f70e07db9c90ccd31767677a33ad7454ba1604e5e94e1b45a3d8855e67fd19fb0c9b7b1e48ac5002f9de65a60d0ba7df99eb1181e9574844068d529855371f5";

	static final int[] signModulus = Utils.toIntArray(Utils.hexStringToByteArray(Utils.getSystemProperty("key") != null ? Utils.getSystemProperty("key") : signModulusString), 0, SIGNATURE_LENGTH);

	static long keyExpire;

	static int[] signature;
	static int[] encryptModulus;

	static byte[] encryptedSecret;
	static PRF secretPRF = new PRF();
	static byte[] mtlsCookie = new byte[0];

	static byte[] salt = new byte[SALT_SIZE];
	static byte[] newSalt = new byte[32];

	private static int keySeqNumber;

	private HMAC clientWriteHMAC;
	private HMAC serverWriteHMAC;
	
	private RC4Engine clientWriteKey;
	private RC4Engine serverWriteKey;

	private int seqNumDataRead, seqNumDataWrite;

	static int lastPayloadSize;
	static int uploadProgress = -1;

	private Hashtable files;

	private int lastId;
}
