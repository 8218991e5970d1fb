/*
 * Helpers shared by the job tests. runUntil pumps Robolectric's main looper while background
 * threads work, and the Recorder builds on it: it collects events from either listener interface
 * into one list, and await calls runUntil until a matching event has been recorded, then returns
 * it.
 */
package com.briroto.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.RuntimeEnvironment;

/**
 * What the job tests share: running the main looper (where the SDKs deliver their results) while
 * their network jobs run on their own threads, and recording the events that reach a listener.
 */
public final class Harness
{
    private Harness()
    {
    }

    /** Runs the main looper, moving its clock on 200 ms a turn, until the condition holds; fails after 20 s. */
    public static void runUntil(String what, BooleanSupplier condition)
    {
        // The 20 s deadline is wall-clock time, not the looper's clock, which runs 200 ms ahead on
        // each turn.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            // idleFor moves the looper's clock on and runs whatever has fallen due, so delayed
            // posts fire without real waiting; the short sleep gives the network threads time to
            // work between turns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag before failing.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Takes permissions back from the app, as its user would in the system settings. Robolectric's
     * package manager reports each permission that the app's manifest requests as granted, so they
     * leave the app's requested permissions too.
     */
    public static void revokePermissions(String... names)
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> kept = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
        kept.removeAll(Arrays.asList(names));
        info.requestedPermissions = kept.toArray(new String[0]);
        shadowOf(app).denyPermissions(names);
    }

    /** One event as a listener got it. */
    public static final class Event
    {
        /**
         * For events from a GEventListener, the source is the GBriroto and extra2 is always null.
         */
        public final Object source;
        public final int type;
        public final int code;
        public final Object extra;
        public final Object extra2;

        Event(Object source, int type, int code, Object extra, Object extra2)
        {
            this.source = source;
            this.type = type;
            this.code = code;
            this.extra = extra;
            this.extra2 = extra2;
        }

        @Override
        public String toString()
        {
            // Only type and code are shown, which is enough for the timeout message of await.
            return "(" + type + ", " + code + ")";
        }
    }

    /** Records what it hears, from the SDK's sinks and from the fleet layer's sources alike. */
    public static final class Recorder implements GEventListener, GListener
    {
        /**
         * Guarded by the recorder's lock, since every method that reads or adds events is
         * synchronized.
         */
        private final List<Event> _events = new ArrayList<Event>();

        @Override
        public synchronized void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            _events.add(new Event(briroto, type, code, extra, null));
        }

        @Override
        public synchronized void eventsOccurred(GSource source, int type, int code, Object extra1, Object extra2)
        {
            _events.add(new Event(source, type, code, extra1, extra2));
        }

        /** The first event of this type with any of the code's bits, or null. */
        public synchronized Event find(int type, int code)
        {
            return find(type, code, e -> true);
        }

        /**
         * code is a bit mask: an event with code 2 matches find(type, 2 | 32) but not find(type,
         * 4). Events are searched in arrival order, so after clear only newer ones count.
         */
        public synchronized Event find(int type, int code, Predicate<Event> also)
        {
            for (Event e : _events)
            {
                if (e.type == type && (e.code & code) != 0 && also.test(e))
                {
                    return e;
                }
            }
            return null;
        }

        /** Runs the looper until such an event has come, and returns it. */
        public Event await(int type, int code)
        {
            // await holds no lock while the looper runs, so listeners on other threads can still
            // record. Once find succeeds, the second call returns the same first match, because
            // events are only appended.
            runUntil("event (" + type + ", " + code + ") among " + this, () -> find(type, code) != null);
            return find(type, code);
        }

        public synchronized void clear()
        {
            // Tests clear before an action so that a later await cannot match an event raised
            // earlier.
            _events.clear();
        }

        @Override
        public synchronized String toString()
        {
            return _events.toString();
        }
    }
}
