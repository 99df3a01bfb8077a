/*
 * Reads typed arguments from method channel calls with fallbacks, and sends share events to the
 * Puree action log.
 */
package me.vellafen.plugins;

import com.cookpad.puree.Puree;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;

import me.vellafen.logger.ActionLog;

public class PluginUtils {
    public static String argString(Object arg, String defaultValue) {
        String s = defaultValue;
        // Any non-String value, such as a number, falls back to defaultValue just like a missing
        // one.
        if (arg != null && arg instanceof String) {
            s = (String) arg;
        }
        return s;
    }

    public static String argString(MethodCall call, String name, String defaultValue) {
        Object arg = call.argument(name);
        return argString(arg, defaultValue);
    }

    public static long argLong(MethodCall call, String name, long defaultValue) {
        long value = defaultValue;
        Object arg = call.argument(name);
        // A channel may deliver a whole number as Integer or Long, so both are accepted; any other
        // type keeps defaultValue.
        if (arg != null) {
            if (arg instanceof Long) {
                value = (long) arg;
            } else if (arg instanceof Integer) {
                value = (int) arg;
            }
        }
        return value;
    }

    public static void sendActionLogNote(String eventName, long noteId) {
        Map<String, Object> data = new HashMap<>();
        // Only positive ids are logged: noteId 42 gives note_id 42, while 0 or a negative id sends
        // an empty data map.
        if (noteId > 0) {
            data.put("note_id", noteId);
        }

        ActionLog actionLog = new ActionLog(eventName, data);
        Puree.send(actionLog);
    }
}
