package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Base of the settings classes. Subclasses keep typed fields: they set every field in initFrom,
 * change only the keys present in doUpdateFrom, and write them back in doToProperties. Each hook
 * override calls super.
 */
public abstract class BaseConfig implements Cloneable {

    /**
     * @param pProps the initial properties, null read as empty
     */
    protected BaseConfig(Properties pProps) {
        initFrom(new ConfigProps(pProps));
    }

    /**
     * Sets every setting, from its default when the key is absent. Runs inside this constructor.
     */
    protected void initFrom(ConfigProps pProps) {
    }

    /**
     * Partial update: applies only the keys present in pProps.
     */
    protected void doUpdateFrom(ConfigProps pProps) {
    }

    /**
     * Runs after doUpdateFrom, to push the same properties into nested or library settings.
     */
    protected void doUpdatedFrom(ConfigProps pProps) {
    }

    protected void doToProperties(Properties pProps) {
    }

    public void updateFrom(ConfigProps pProps) {
        doUpdateFrom(pProps);
        doUpdatedFrom(pProps);
    }

    public Properties toProperties() {
        Properties result = new Properties();
        doToProperties(result);
        return result;
    }

    /**
     * Field by field copy. Subclasses holding mutable members replace them in their override.
     */
    @Override
    public BaseConfig clone() {
        try {
            return (BaseConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies every entry of pSrc into pDst, replacing the values of matching keys.
     */
    protected static void addAllProperties(Properties pSrc, Properties pDst) {
        pDst.putAll(pSrc);
    }
}
