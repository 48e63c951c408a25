// Stand-in for the maker's JSON library, which is not served: only the two members that
// OsHome calls, handing the work on to Jackson.
package de.dn.jsd.api.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public final class Json {

    private static final ObjectMapper MAPPER =
            new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private Json() { }

    /** {@code value} as JSON text. */
    public static String write(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    /** Parses {@code text} as a JSON object; throws when it is none. */
    public static Map<String, Object> parseObject(String text) throws IOException {
        return MAPPER.readValue(text, new TypeReference<Map<String, Object>>() { });
    }
}
