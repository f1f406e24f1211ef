package solrafen.frameworks.httpclient.entity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Cache-Control values by object key, loaded from a definition file. Each line is
 * {@code <key pattern>=<Cache-Control value>}, e.g. {@code *.html=max-age=300, public}; the pattern
 * matches the whole key, {@code *} standing for any characters. Blank lines and lines starting with
 * {@code #} are skipped. The first matching line wins.
 */
public class CacheControlMap {

    private final Map<Pattern, String> mValues = new LinkedHashMap<Pattern, String>();

    /**
     * @param pDefinition path of the definition file
     */
    public CacheControlMap(String pDefinition) throws IOException {
        for (String line : Files.readAllLines(Paths.get(pDefinition))) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            int pos = line.indexOf('=');
            if (pos <= 0) {
                throw new IOException("Invalid cache control line: " + line);
            }
            String regex = Pattern.quote(line.substring(0, pos).trim()).replace("*", "\\E.*\\Q");
            mValues.put(Pattern.compile(regex), line.substring(pos + 1).trim());
        }
    }

    /** The Cache-Control value for the key, or null. */
    public String getCacheControl(String pKey) {
        for (Map.Entry<Pattern, String> e : mValues.entrySet()) {
            if (e.getKey().matcher(pKey).matches()) {
                return e.getValue();
            }
        }
        return null;
    }
}
