package solrafen.frameworks.io.gathering;

import java.io.IOException;

/** A part's data ended before its expected size; sending it again cannot help. */
public class TruncatedPartException extends IOException {

    private static final long serialVersionUID = 1L;
}
