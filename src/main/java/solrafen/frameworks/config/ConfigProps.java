package solrafen.frameworks.config;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed, trimmed reads over a Properties set. An absent key, a null set or a value that does not
 * parse gives the default.
 */
public class ConfigProps {
    static final Logger sLog = LoggerFactory.getLogger(ConfigProps.class);

    private final Properties mProps;

    /**
     * @param pProps the properties, null read as empty
     */
    public ConfigProps(Properties pProps) {
        mProps = pProps == null ? new Properties() : pProps;
    }

    public Properties getProperties() {
        return mProps;
    }

    public String getStringProperty(String pKey, String pDefault) {
        return getStringProperty(mProps, pKey, pDefault);
    }

    public boolean getBoolProperty(String pKey, boolean pDefault) {
        return getBoolProperty(mProps, pKey, pDefault);
    }

    public int getIntProperty(String pKey, int pDefault) {
        return getIntProperty(mProps, pKey, pDefault);
    }

    public long getLongProperty(String pKey, long pDefault) {
        return getLongProperty(mProps, pKey, pDefault);
    }

    public static String getStringProperty(Properties pProps, String pKey, String pDefault) {
        String value = pProps == null ? null : pProps.getProperty(pKey);
        return value == null ? pDefault : value.trim();
    }

    /**
     * Only "true" and "false" (any case) are read; any other value gives the default.
     */
    public static boolean getBoolProperty(Properties pProps, String pKey, boolean pDefault) {
        String value = getStringProperty(pProps, pKey, null);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return pDefault;
    }

    public static int getIntProperty(Properties pProps, String pKey, int pDefault) {
        return (int) getLongProperty(pProps, pKey, pDefault);
    }

    public static long getLongProperty(Properties pProps, String pKey, long pDefault) {
        String value = getStringProperty(pProps, pKey, null);
        if (value == null || value.isEmpty()) {
            return pDefault;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            sLog.warn("Ignoring [" + pKey + "=" + value + "], not a number");
            return pDefault;
        }
    }
}
