package solrafen.frameworks.util.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

/**
 * Jackson mapper for the snake_case JSON of the cloud services. Properties are read through
 * setters of any visibility and written through public getters; no-arg constructors need not be
 * public.
 */
public class Json {
    private final ObjectMapper mMapper;

    /**
     * @param pIndent         indent the JSON written
     * @param pFailOnUnknown  fail on JSON properties the target class does not have, instead of
     *                        ignoring them
     */
    public Json(boolean pIndent, boolean pFailOnUnknown) {
        mMapper = new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .configure(SerializationFeature.INDENT_OUTPUT, pIndent)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, pFailOnUnknown);
    }

    public ObjectMapper getMapper() {
        return mMapper;
    }

    public <T> T deserialize(String pJson, Class<T> pClass) throws IOException {
        return mMapper.readValue(pJson, pClass);
    }
}
