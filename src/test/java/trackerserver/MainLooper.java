/*
 * Drains the paused main looper every 20 ms so tasks posted by real threads run, until the
 * condition holds or time runs out.
 */
package trackerserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Robolectric runs the main looper paused: this runs its work while real threads do theirs.
 */
public final class MainLooper {
    /** Runs the main looper until the condition holds or millis have passed; says whether it holds. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A condition that already holds returns true without checking the time, even when millis
        // is zero.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
