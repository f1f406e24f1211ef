package solrafen.frameworks.util.product;

import java.io.File;

/**
 * Locations of the running application. The application folder is the working directory the
 * process was started in.
 */
public class AppRuntime {

    /**
     * @param pPath a folder path, absolute or relative to the application folder
     * @return the absolute folder, whether it exists or not
     */
    public static File findAppFolder(String pPath) {
        File result = new File(pPath);
        return result.isAbsolute() ? result : new File(System.getProperty("user.dir"), pPath);
    }
}
