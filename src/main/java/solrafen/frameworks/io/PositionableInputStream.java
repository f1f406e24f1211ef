package solrafen.frameworks.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A stream that can move back or forth to any offset from its start, so an interrupted upload can
 * resume from the offset the server holds.
 */
public interface PositionableInputStream {

    /**
     * @param pPosition the offset from the start of the stream of the next byte to read
     */
    void reposition(long pPosition) throws IOException;

    /**
     * In-memory stream over a byte array.
     */
    class PositionableBAIStream extends ByteArrayInputStream implements PositionableInputStream {

        public PositionableBAIStream(byte[] pBytes) {
            super(pBytes);
        }

        public synchronized void reposition(long pPosition) throws IOException {
            if (pPosition < 0 || pPosition > count) {
                throw new IOException("Position [" + pPosition + "] out of [0, " + count + "]");
            }
            pos = (int) pPosition;
        }
    }
}
