package solrafen.frameworks.io.progress;

import java.io.InputStream;

/** An input stream that reads through another one. */
public interface InputStreamWrapper {

    InputStream getWrappedInputStream();
}
