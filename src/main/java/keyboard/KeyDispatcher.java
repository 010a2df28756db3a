/*
 * Sits between a view and its key handlers. handleEvent gives each handler a KeyHandledCallback
 * over one shared KeyEventState, then returns true so the view stops there. When an event must go
 * back, dispatchUnhandled marks it in redispatched and calls the view's dispatchKeyEvent. The
 * view's own call to handleEvent then finds the mark and returns false, so the view handles the
 * event itself.
 */
package keyboard;

import android.view.KeyEvent;
import android.view.View;

import app.input.KeyEventHandler;
import app.input.KeyEventState;
import app.input.KeyHandledCallback;

import java.util.HashSet;

/**
 * Offers each key event to every handler; an event that no handler took goes back to the view.
 */
public final class KeyDispatcher {
    public final KeyEventHandler[] handlers;

    public final View view;

    // Events this dispatcher is passing on to the view; one that comes back is let through.
    private final HashSet<KeyEvent> redispatched = new HashSet<>();

    public KeyDispatcher(View view, KeyEventHandler... handlers) {
        this.view = view;
        this.handlers = handlers;
    }

    /**
     * Returns false for an event that this dispatcher is passing on itself; otherwise the event
     * is taken: the handlers report on it, or, with no handlers, it is passed on at once.
     */
    public boolean handleEvent(KeyEvent keyEvent) {
        // Locked because dispatchUnhandled can run on whatever thread a handler completes on, not
        // only the view's thread.
        synchronized (redispatched) {
            // Removing both tests and clears the mark, so the same event coming in later is
            // offered to the handlers again.
            if (redispatched.remove(keyEvent)) return false;
        }
        // With no handlers nothing could ever report, so the event goes back to the view straight
        // away.
        if (handlers.length == 0) {
            dispatchUnhandled(keyEvent);
            return true;
        }
        KeyEventState state = new KeyEventState(this, keyEvent);
        for (KeyEventHandler handler : handlers) {
            handler.onKeyEvent(keyEvent, new KeyHandledCallback(state));
        }
        return true;
    }

    /** Passes an event that no handler took to the view. */
    public void dispatchUnhandled(KeyEvent keyEvent) {
        synchronized (redispatched) {
            redispatched.add(keyEvent);
        }
        view.dispatchKeyEvent(keyEvent);
        // Cleared after the view returns, so no mark is left behind even if the view never called
        // handleEvent.
        synchronized (redispatched) {
            redispatched.remove(keyEvent);
        }
    }
}
