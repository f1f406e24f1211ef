package solrafen.frameworks.httpclient;

import java.io.IOException;

/** A stream was halted because it transferred too slowly. */
public class SlowStreamException extends IOException {

    private static final long serialVersionUID = 1L;

    public SlowStreamException() {
        super("Stream halted");
    }

    public SlowStreamException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
