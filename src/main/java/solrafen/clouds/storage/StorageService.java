package solrafen.clouds.storage;

import solrafen.frameworks.remote.StorageConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the per-store service singletons: loads the store's properties once and holds the
 * service-wide config built from them.
 */
public abstract class StorageService {
    static final Logger sLog = LoggerFactory.getLogger(StorageService.class);

    private StorageConfig mConfig;

    protected StorageService() {
    }

    /**
     * On the first call (or the first after shutdown): loads the properties named by
     * getPropertiesFileName, builds the config with createConfig, then calls doInitializeService.
     * The properties are read from that file path when it exists, else from that classpath
     * resource; without either the config gets empty properties.
     */
    public synchronized void initialize() {
        if (mConfig != null) {
            return;
        }
        mConfig = createConfig(loadProperties(getPropertiesFileName()));
        doInitializeService();
    }

    private Properties loadProperties(String pName) {
        Properties result = new Properties();
        File file = new File(pName);
        try (InputStream is = file.isFile() ? new FileInputStream(file) : getClass().getClassLoader().getResourceAsStream(pName)) {
            if (is == null) {
                sLog.info("No [" + pName + "] found, using defaults.");
            } else {
                result.load(is);
                sLog.info("Loaded [" + pName + "] from " + (file.isFile() ? file.getAbsolutePath() : "the classpath"));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read [" + pName + "]", e);
        }
        return result;
    }

    protected abstract String getPropertiesFileName();

    protected abstract StorageConfig createConfig(Properties pProps);

    /**
     * Service setup once the config is built; getConfig returns it.
     */
    protected abstract void doInitializeService();

    protected synchronized StorageConfig getConfig() {
        return mConfig;
    }

    /**
     * Drops the config; the next initialize loads it again.
     */
    public synchronized void shutdown() {
        mConfig = null;
    }
}
