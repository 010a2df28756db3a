/*
 * Drives keyboard.KeyDispatcher by hand under Robolectric. main stores the command-line key names
 * in a system property, runs the class through JUnitCore so Robolectric can set up an Android
 * environment, and exits 0 only if the run succeeded. The single test builds a view that offers
 * every key to the dispatcher first. It adds a letters handler that answers at once and a digits
 * handler that answers 50 ms later from a new thread. Each key goes in as an ACTION_DOWN event,
 * and the loop waits on a semaphore that report releases, so each key prints its outcome before
 * the next key is sent.
 */
import android.view.KeyEvent;
import android.view.View;

import app.input.KeyEventHandler;

import keyboard.KeyDispatcher;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Key events through keyboard.KeyDispatcher, under Robolectric: one handler takes letters at once,
 * one takes digits later from another thread, and the view prints what is passed on to it. Run it
 * with the README's command and key names (a, 5, ENTER, ...); it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyExample {
    private KeyDispatcher dispatcher;
    /**
     * Starts with no permits. Each report releases one and the key loop takes one, which pairs
     * every key with the single outcome line it printed.
     */
    private final Semaphore outcome = new Semaphore(0);
    /**
     * Volatile because report may run on a digits handler's thread while the test thread sets it.
     * It names the key whose outcome is still pending.
     */
    private volatile String keyName;

    public static void main(String[] args) {
        // JUnitCore cannot hand arguments to the test, so the names travel joined by spaces and
        // are split again in run.
        System.setProperty("example.keys", String.join(" ", args));
        org.junit.runner.Result result = new JUnitCore().run(KeyExample.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private void report(String what) {
        System.out.println(keyName + ": " + what);
        outcome.release();
    }

    @Test
    public void run() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Like the engine's view: the dispatcher sees the key first.
                if (dispatcher.handleEvent(event)) return true;
                // Reached only when handleEvent returns false, which happens when the dispatcher
                // itself is passing the event back because no handler took it.
                report("passed on to the view");
                return true;
            }
        };
        KeyEventHandler letters = (event, callback) -> {
            boolean letter = event.getKeyCode() >= KeyEvent.KEYCODE_A && event.getKeyCode() <= KeyEvent.KEYCODE_Z;
            if (letter) report("handled by the letters handler");
            callback.complete(letter);
        };
        // Returns at once after starting the thread; the callback completes about 50 ms later, off
        // the test thread.
        KeyEventHandler digits = (event, callback) -> new Thread(() -> {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            boolean digit = event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9;
            if (digit) report("handled by the digits handler, later from another thread");
            callback.complete(digit);
        }).start();
        dispatcher = new KeyDispatcher(view, letters, digits);
        for (String name : System.getProperty("example.keys").split(" ")) {
            // The name is upper-cased and prefixed, so "enter" looks up KEYCODE_ENTER. A name with
            // no such constant gives KEYCODE_UNKNOWN and is reported and skipped without touching
            // the semaphore.
            int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                System.out.println(name + ": no such key");
                continue;
            }
            keyName = name;
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            // The return value is ignored, so a key that never reports only delays the loop by the
            // 5-second timeout.
            outcome.tryAcquire(5, TimeUnit.SECONDS);
        }
        // Leaves time for any late digit thread to print before the test returns and main exits.
        Thread.sleep(200);
    }
}
