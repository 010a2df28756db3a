package app.input;

import android.view.KeyEvent;

/**
 * When the key event is handled by the handler, it will set pendingHandlers - 1;
 * when pendingHandlers is 0, it will determine whether anyHandled is TRUE.
 */
public final class KeyEventState {
    public final keyboard.KeyDispatcher dispatcher;

    public int pendingHandlers;

    public boolean anyHandled;

    public final KeyEvent keyEvent;

    public KeyEventState(keyboard.KeyDispatcher dispatcher, KeyEvent keyEvent) {
        this.dispatcher = dispatcher;
        // Starts at the handler count, so one callback per handler must complete.
        this.pendingHandlers = dispatcher.handlers.length;
        this.anyHandled = false;
        this.keyEvent = keyEvent;
    }
}
