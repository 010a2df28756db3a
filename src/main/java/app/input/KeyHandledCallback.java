package app.input;

/**
 * The callback function is called when a key event handler has handled the key event.
 * KeyEventHandler will receive a callback to indicate key event is handled.
 */
public final class KeyHandledCallback {
    // The state of the key event this callback reports to.
    public final KeyEventState owner;

    // Set once this callback has been called.
    public boolean handled;
    /**
     * One callback is created per handler, and each must be completed exactly once.
     */
    public KeyHandledCallback(KeyEventState owner) {
        this.owner = owner;
        this.handled = false;
    }

    /**
     * Reports one handler's result; once every handler has reported and none handled
     * the event, it is passed on to the dispatcher as unhandled.
     * @param eventHandled true if the handler handled the key event, else false.
     */
    public final void complete(boolean eventHandled) {
        // A second call throws instead of decrementing pendingHandlers again, which would miscount
        // the other handlers.
        if (this.handled) {
            throw new IllegalStateException("The onKeyEventHandledCallback should be called exactly once.");
        } else {
            this.handled = true;
            KeyEventState s = this.owner;
            --s.pendingHandlers;
            s.anyHandled |= eventHandled;
            // Only the last handler to report triggers the check; if any handler reported true,
            // the event is not passed on.
            if (s.pendingHandlers == 0) {
                if (!s.anyHandled) {
                    s.dispatcher.dispatchUnhandled(s.keyEvent);
                }

            }
        }
    }
}
