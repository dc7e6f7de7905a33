package com.cynonex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets the paused main looper and the app's background threads run until a condition holds. */
public final class Ui
{
    private Ui()
    {
    }

    public static void idleUntil(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("condition not reached in time");
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper ahead far enough for the 200 ms page animations to end. */
    public static void settle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
