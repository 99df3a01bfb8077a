/*
 * Builds one analytics event from an action name and a loose parameter map, turns it into JSON,
 * and turns that JSON back into Android Bundles for the outputs. The constructor sorts known keys
 * into typed fields and collects everything else in params. Serializer then writes only the fields
 * that are set, plus the primitive params, and the outputs read that JSON back through getName and
 * getBundle. googleAdId and currentUserId are shared static values read by each constructor call,
 * so they need setting before events are created.
 */
package me.vellafen.logger;

import android.os.Bundle;

import com.cookpad.puree.PureeLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ActionLog implements PureeLog {
    // Notes
    static final String noteRead = "note_read";
    static final String notePublish = "note_publish";
    static final String screenView = "screen_view";

    // Cars
    static final String mycarAdd = "mycar_add";

    // Users
    static final String followAdd = "follow_add";
    static final String userSignup = "user_signup";
    static final String userRetention1Days = "user_retention_1days";
    static final String userRetention7Days = "user_retention_7days";

    public static final String noteShareTwitter = "note_share_twitter";
    public static final String noteShareFacebook = "note_share_facebook";
    public static final String noteShareLINE = "note_share_line";

    /**
     * Copied into idfa at construction, so events created before this is set carry no id.
     */
    public static String googleAdId = null;
    /**
     * Used only when the map has a user_id key whose value converts to 0 or less.
     */
    public static long currentUserId = 0;

    @SerializedName("action") public String action;
    @SerializedName("time") public long time;
    @SerializedName("user_id") public Long userId;
    @SerializedName("target_user_id") public Long targetUserId;
    @SerializedName("note_id") public Long noteId;
    @SerializedName("screen_name") public String screenName;
    @SerializedName("service") public String service;
    @SerializedName("step") public Long step;
    @SerializedName("idfa") public String idfa;

    /**
     * Holds only the entries the constructor did not move into a typed field, and stays null when
     * there are none.
     */
    private Map params; // 終端は転送イベントに応じてstring型としてパースする

    /**
     * Both outputs use this to pick the event name before building a Bundle.
     */
    static String getName(JsonObject json_str) {
        // action名が拾えない場合は null を返す
        final JsonElement actionNameElem = json_str.get("action");
        if (actionNameElem == null)
            return null;
        return actionNameElem.getAsString();
    }

    static Bundle getBundle(JsonObject json_str) {
        // 転送先の分析ツールに即したBundle型に変換する
        if(null == json_str || json_str.size() < 1)
            return null;

        final Bundle bundle = new Bundle();
        for (Map.Entry<String, JsonElement> it : json_str.entrySet()) {
            final String key = it.getKey();
            // Skips the type key and JSON nulls, and stores every other value as a string, so a
            // numeric note_id of 42 becomes "42".
            if (!"type".equals(key)) {
                final JsonElement value = it.getValue();
                if(!value.isJsonNull())
                    bundle.putString(key, value.getAsString());
            }
        }
        return bundle;
    }

    public static class Serializer implements JsonSerializer<ActionLog> {
        public JsonElement serialize(ActionLog src, Type type, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();

            // Each optional field is written only when it is non-null, so an absent value leaves
            // no key rather than a JSON null; time is always written.
            if (src.action != null) {
                obj.addProperty("action", src.action);
            }

            obj.addProperty("time", src.time);

            if (src.userId != null) {
                obj.addProperty("user_id", src.userId);
            }

            if (src.targetUserId != null) {
                obj.addProperty("target_user_id", src.targetUserId);
            }

            if (src.noteId != null) {
                obj.addProperty("note_id", src.noteId);
            }

            if (src.screenName != null) {
                obj.addProperty("screen_name", src.screenName);
            }

            if (src.service != null) {
                obj.addProperty("service", src.service);
            }

            if (src.step != null) {
                obj.addProperty("step", src.step);
            }

            if (src.idfa != null) {
                obj.addProperty("idfa", src.idfa);
            }

            // Keys that are not Strings are skipped, and values other than String, Number or
            // Boolean, including null, are dropped. A param named action, time or idfa replaces
            // that property, because it is added afterwards under the same name.
            if (src.params != null && src.params.size() > 0) {
                for (Object key : src.params.keySet()) {
                    if (!(key instanceof String))
                        continue;

                    Object value = src.params.get(key);

                    if (value instanceof String) {
                        obj.addProperty((String)key, (String)value);
                    }
                    else if (value instanceof Number) {
                        // double, integer
                        obj.addProperty((String)key, (Number)value);
                    }
                    else if (value instanceof Boolean) {
                        obj.addProperty((String)key, (Boolean)value);
                    }
                }
            }

            return obj;
        }
    }

    public ActionLog(Object actionName, Object params) {
        // actionName must not be null; toString lets an enum or any other object serve as the
        // name.
        this.action = actionName.toString();
        // Seconds since the epoch; for example, 1500 ms becomes 1.
        this.time = System.currentTimeMillis() / 1000L;
        this.idfa = googleAdId;

        // Params that are not a Map are ignored, which leaves only action, time and idfa set.
        if (params instanceof Map) {
            Map map = (Map)params;

            Map addParams = null;

            for (Object key : map.keySet()) {
                if (!(key instanceof String)) {
                    if (addParams == null) addParams = new HashMap();
                    // A null value is kept here and left out by the Serializer.
                    addParams.put(key, map.get(key));
                    continue;
                }

                // A user_id of 0, a negative value or an unsupported type falls back to
                // currentUserId when that is positive; otherwise userId stays null.
                if ("user_id".equals(key)) {
                    long userId = asLong(map.get(key));
                    if (userId > 0) {
                        this.userId = userId;
                    }
                    else if (currentUserId > 0) {
                        this.userId = currentUserId;
                    }
                }
                else if ("target_user_id".equals(key)) {
                    long targetUserId = asLong(map.get(key));
                    // Zero or negative ids count as absent and leave the field null.
                    if (targetUserId > 0) this.targetUserId = targetUserId;
                }
                else if ("note_id".equals(key)) {
                    long noteId = asLong(map.get(key));
                    if (noteId > 0) this.noteId = noteId;
                }
                else if ("step".equals(key)) {
                    long step = asLong(map.get(key));
                    if (step > 0) this.step = step;
                }
                else if ("screen_name".equals(key)) {
                    String screenName = asString(map.get(key));
                    // An empty string counts as absent, the same as null.
                    if (screenName != null && screenName.length() > 0) this.screenName = screenName;
                }
                else if ("service".equals(key)) {
                    String service = asString(map.get(key));
                    if (service != null && service.length() > 0) this.service = service;
                }
                else {
                    if (addParams == null) addParams = new HashMap();
                    addParams.put(key, map.get(key));
                }
            }

            // params stays null when every key went into a typed field, so the Serializer has
            // nothing extra to add.
            if (addParams != null && addParams.size() > 0) {
                this.params = addParams;
            }
        }
    }

    /**
     * Converts Long, Integer and Double, truncating a Double so 3.9 becomes 3. Null and any other
     * type, such as a numeric String, give 0, which callers treat as absent.
     */
    private Long asLong(Object value) {
        Long longValue = 0L;
        if (value == null) {
            return longValue;
        }
        else if (value instanceof Long) {
            return (Long) value;
        }
        else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        else if (value instanceof Double) {
            return ((Double) value).longValue();
        }

        return longValue;
    }

    /**
     * Non-string values go through toString, so the number 5 becomes "5".
     */
    private String asString(Object value) {
        if (value == null) {
            return null;
        }
        else if (value instanceof String) {
            return (String) value;
        }

        return value.toString();
    }
}
