// Stand-in for Flutter's embedding API (io.flutter.plugin.common.MethodCall), which no registry
// here serves: only the members this plug-in calls.
package io.flutter.plugin.common;

import java.util.Map;

/** One method call from the Dart side: its name and its arguments (a map, or null). */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there are no arguments or no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        // A JSONObject argument throws here, where Flutter's MethodCall reads the key from it.
        throw new ClassCastException();
    }
}
