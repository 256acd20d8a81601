/*
 * Exposes ByteArrayOutputStream's internal buffer without copying and lets callers reset the
 * written length; the buffer can be longer than size().
 */
import java.io.ByteArrayOutputStream;

class DirectByteArrayOutputStream extends ByteArrayOutputStream {
    DirectByteArrayOutputStream() {
        super();
    }

    DirectByteArrayOutputStream(int size) {
        super(size);
    }

    byte[] getBuf() {
        return buf;
    }

    void setSize(int size) {
        count = size;
    }
}
