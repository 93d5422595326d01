package rentavia.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gson conversions. The plain methods escape HTML characters such as '<' and '=' as unicode
 * escapes; the WithoutEscapes ones write them as they are. Parse failures throw Gson's
 * JsonSyntaxException.
 */
public class JsonUtil {
    private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

    private static final Gson gson = new Gson();
    private static final Gson gsonWithoutEscapes = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson strictGson = new GsonBuilder().disableHtmlEscaping().setStrictness(Strictness.STRICT).create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static String toJsonWithoutEscapes(Object object) {
        return gsonWithoutEscapes.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJsonWithoutEscapes(String json, Class<T> clazz) {
        return gsonWithoutEscapes.fromJson(json, clazz);
    }

    /**
     * Strict JSON of the object, or null when it cannot be serialized (for example NaN values or
     * fields Gson cannot reach).
     */
    public static String toStrictJson(Object object) {
        try {
            return strictGson.toJson(object);
        } catch (RuntimeException e) {
            log.error("Unable to serialize {} to JSON", object == null ? null : object.getClass().getName(), e);
            return null;
        }
    }

    /**
     * Like toStrictJson(Object), but gives defaultJson instead of null.
     */
    public static String toStrictJson(Object object, String defaultJson) {
        String json = toStrictJson(object);
        return json == null ? defaultJson : json;
    }
}
