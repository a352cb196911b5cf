// Stand-in for the host platform (kd.bos): reads the project's form metadata (mps-metadata.json).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class EntityMetadataCache {
    private static final JSONObject META = read();

    private static JSONObject read() {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/mps-metadata.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }

    public static JSONObject form(String formId) {
        return META.getJSONObject("forms").getJSONObject(formId);
    }

    /** Base-data fields of an entity or form ("entry.field" for entry fields), each with the entity it refers to. */
    public static JSONObject fields(String entity) {
        JSONObject fields = META.getJSONObject("entities").getJSONObject(entity);
        return fields == null ? new JSONObject() : fields;
    }

    /** The entity that field key of entity (or entry row "entity.entry") refers to, or null. */
    public static String ref(String entity, String key) {
        int dot = entity.indexOf('.');
        Object ref = fields(dot < 0 ? entity : entity.substring(0, dot)).get(dot < 0 ? key : entity.substring(dot + 1) + "." + key);
        return ref instanceof String ? (String) ref : ref == null ? null : ((JSONArray) ref).getString(0);
    }

    /** Creates a plug-in named by the metadata. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
