package app.input;

import android.view.KeyEvent;

/**
 * Each implementation must call complete on the given callback exactly once, either immediately or
 * later.
 */
public interface KeyEventHandler {
    /**
     * Override this method to handle the key event.
     * @param keyEvent The key event.
     * @param onKeyEventHandledCallback The callback is used to indicate whether this event was handled or not.
     */
    void onKeyEvent(KeyEvent keyEvent, KeyHandledCallback onKeyEventHandledCallback);
}
