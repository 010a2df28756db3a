/*
 * Robolectric tests of KeyDispatcher through a view that offers each key to the dispatcher first
 * and records in passedOn whatever comes back. The first test checks that a letter taken at once
 * and a digit taken on another thread are kept, while Enter, refused by both handlers, is passed
 * on exactly once. The second test checks that with no handlers a key is passed on at once. It
 * also checks that one handler taking a key keeps it from the view even when the other declines,
 * and that completing a callback a second time throws IllegalStateException.
 */
package keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.KeyEvent;
import android.view.View;

import app.input.KeyEventHandler;
import app.input.KeyHandledCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyDispatcherTest {
    /**
     * Synchronized because the digits handler completes on its own thread, and a refused key can
     * reach passedOn from there.
     */
    private final List<KeyEvent> passedOn = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each test assigns it before sending keys, and the view's override reads it on every key.
     */
    private KeyDispatcher dispatcher;

    /** A view that, like the engine's, offers each key to the dispatcher first. */
    private final View view = new View(RuntimeEnvironment.getApplication()) {
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (dispatcher.handleEvent(event)) return true;
            passedOn.add(event);
            return true;
        }
    };

    private static KeyEvent key(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }

    private static boolean between(KeyEvent event, int first, int last) {
        return event.getKeyCode() >= first && event.getKeyCode() <= last;
    }

    @Test
    public void handlersTakeTheirKeysAndTheRestIsPassedOnOnce() throws Exception {
        KeyEventHandler letters = (event, callback) -> callback.complete(between(event, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_Z));
        KeyEventHandler digits = (event, callback) ->
            new Thread(() -> callback.complete(between(event, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9))).start();
        dispatcher = new KeyDispatcher(view, letters, digits);
        KeyEvent enter = key(KeyEvent.KEYCODE_ENTER);
        for (KeyEvent event : new KeyEvent[] {key(KeyEvent.KEYCODE_A), key(KeyEvent.KEYCODE_5), enter}) {
            view.dispatchKeyEvent(event);
        }
        // Polls for up to 5 seconds for the first pass-on, then waits 200 ms more so that any
        // wrong extra pass-on would show.
        for (int i = 0; i < 500 && passedOn.isEmpty(); i++) Thread.sleep(10);
        Thread.sleep(200);
        assertEquals(List.of(enter), passedOn);
    }

    @Test
    public void reportingRules() {
        // No handlers, so handleEvent passes the key back during this same call.
        dispatcher = new KeyDispatcher(view);
        KeyEvent space = key(KeyEvent.KEYCODE_SPACE);
        view.dispatchKeyEvent(space);
        assertEquals("with no handlers a key is passed on at once", List.of(space), passedOn);

        List<KeyHandledCallback> callbacks = new ArrayList<>();
        dispatcher = new KeyDispatcher(view, (event, callback) -> callbacks.add(callback), (event, callback) -> callbacks.add(callback));
        view.dispatchKeyEvent(key(KeyEvent.KEYCODE_B));
        // Completed by hand after dispatchKeyEvent has returned, so the outcome depends only on
        // these two answers in this order.
        callbacks.get(0).complete(true);
        callbacks.get(1).complete(false);
        assertEquals("a key that one handler took is not passed on", 1, passedOn.size());
        assertThrows(IllegalStateException.class, () -> callbacks.get(0).complete(true));
    }
}
