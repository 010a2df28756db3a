// Stand-in for Flutter's embedding API (io.flutter.plugin.common.MethodChannel), which no registry
// here serves: only the members this plug-in calls.
package io.flutter.plugin.common;

/** A named channel on a messenger; the handler set here receives the calls sent to that name. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of this channel's calls; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        // No codec runs, so arguments and results pass as live objects, not Flutter's encoded
        // bytes.
        messenger.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call: exactly one of its methods is called. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
