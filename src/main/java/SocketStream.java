import java.io.IOException;
import java.io.InputStream;

/**
 * One request stream multiplexed over a SocketMaster connection. The reader offers its buffer in
 * targetBuffer and waits; the network thread copies the data in, sets targetLength to the count
 * delivered (0 is possible with compressed data) and clears targetBuffer.
 */
class SocketStream extends InputStream {
	SocketMaster socketMaster;
	int id;
	byte[] targetBuffer;
	int targetOffset;
	int targetLength;
	boolean closed;
	boolean sentClose;
	boolean timeout;
	int streamReadByteCounter;
	int reconnect;

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// Returning early means the network thread is never asked to deliver into zero bytes.
		if (len == 0) {
			return 0;
		}
		// Repeats when the network thread delivered 0 bytes, so a read of len > 0 never returns 0.
		for (;;) {
			synchronized (this) {
				targetOffset = off;
				targetLength = len;
				targetBuffer = b;
				// wakes the network thread if it waits for a reader
				notifyAll();
				while (targetBuffer != null && !closed) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
					}
					if (targetBuffer != null) {
						// Each second with no data, the master checks this stream's timeout.
						socketMaster.checkTimeout(this);
					}
				}
				// Closed while the buffer was still offered: the buffer is withdrawn so nothing is
				// written into it later, and the end of stream is reported.
				if (targetBuffer != null) {
					targetBuffer = null;
					return -1;
				}
				if (targetLength > 0) {
					return targetLength;
				}
			}
		}
	}

	public void close() {
		socketMaster.close(id, SocketMaster.PACKET_TYPE_CLOSE);
	}
}
