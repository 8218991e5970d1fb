/*
 * Keeps a list of event listeners and a long-keyed table of context objects for one named sink,
 * and fans each event out to every listener in turn. Events raised off the main thread, or while a
 * dispatch loop is already running, are posted to the handler as EventDispatch tasks. While the
 * loop runs, add and remove requests are queued as ListenerAction entries and applied in order
 * once it ends, so the list never changes under the loop.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

public class CommonSink implements GCommon {
    private static final int ACTION_ADD = 1;
    private static final int ACTION_REMOVE = 2;

    private String sinkName;
    private GVector<GEventListener> listeners;
    /**
     * True only while the four-argument eventsOccurred walks the listeners; add and remove calls
     * check it to decide whether to queue.
     */
    private boolean dispatching;
    private GVector<ListenerAction> pendingChanges;
    private GHashtable<Long, Object> contexts;

    public CommonSink(String name) {
        sinkName = name;
        listeners = new GVector<>();
        dispatching = false;
        pendingChanges = new GVector<>();
        contexts = new GHashtable<>();
    }

    /**
     * Rejects a listener already present, comparing hashCode first and then equals, and returns
     * false for it; otherwise appends it at the end, so listeners are called in subscription
     * order.
     */
    private boolean insertListener(GEventListener listener) {
        int listenerHashCode = listener.hashCode();
        int listenerCount = listeners.size();

        for (int i = 0; i < listenerCount; ++i) {
            GEventListener current = listeners.elementAt(i);
            if (current.hashCode() == listenerHashCode && current.equals(listener)) {
                Debug.log(4, "[CommonSink.addListenerCore] Trying to subscribe the same listener "
                                + listener.toString() + " on " + sinkName);
                return false;
            }
        }

        listeners.addElement(listener);
        return true;
    }

    /**
     * While dispatching, the request is only queued and true is returned even if the listener
     * later proves to be a duplicate.
     */
    public boolean addListener(GEventListener listener) {
        if (listener == null) {
            return false;
        }

        if (dispatching) {
            pendingChanges.addElement(new ListenerAction(listener, ACTION_ADD));
            return true;
        }
        return insertListener(listener);
    }

    /**
     * As with adding, a queued removal returns true whether or not the listener is actually
     * subscribed.
     */
    public boolean removeListener(GEventListener listener) {
        if (listener == null) {
            return false;
        }
        if (dispatching) {
            pendingChanges.addElement(new ListenerAction(listener, ACTION_REMOVE));
            return true;
        }
        return listeners.removeElement(listener);
    }

    /**
     * During dispatch, removal is queued only for listeners currently in the list; one whose
     * addition is already queued is inserted later and stays subscribed.
     */
    public boolean removeAllListeners() {
        if (dispatching) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                GEventListener listener = listeners.elementAt(i);
                pendingChanges.addElement(new ListenerAction(listener, ACTION_REMOVE));
            }
            return true;
        }
        listeners.removeAllElements();
        return true;
    }

    /**
     * Returns the live list itself, which later add and remove calls change.
     */
    public GArray<GEventListener> getListeners() {
        return listeners;
    }

    public void eventsOccurred(GEventSink sink, GBriroto briroto, int type, int events, Object data) {
        // With no listeners the event is dropped here, before any posting.
        if (0 == listeners.size()) {
            return;
        }

        // If we are NOT on the main thread, just post the dispatched event.
        if (!briroto.getHandler().isMainThread()) {
            Debug.log(Debug.INFO, "[CommonSink.eventsOccurred] Listener fired event on background " +
                    Helpers.toString(type));
            briroto.getHandler().post(new EventDispatch(sink, briroto, type, events, data));
            return;
        }

        // If we're already in the dispatch loop, re-queue the event until
        // the dispatch loop is unwound (i.e. we're no longer on the call stack).
        if (dispatching) {
            Debug.log(Debug.INFO, "[CommonSink.eventsOccurred] Reentrant event was detected on " +
                    sinkName + " listener: " + Helpers.toString(type) +
                    " events: " + Helpers.toString(events));
            // Posting hands the event to the handler instead of nesting a second loop inside the
            // running one.
            briroto.getHandler().post(new EventDispatch(sink, briroto, type, events, data));
            return;
        }

        // Otherwise, dispatch normally.
        eventsOccurred(briroto, type, events, data);
    }

    /**
     * The count is read once, which holds because every subscription change made during the loop
     * is queued. An exception from one listener is logged and swallowed so the rest still receive
     * the event.
     */
    public void eventsOccurred(GBriroto briroto, int type, int events, Object data) {
        dispatching = true;

        int listenerCount = listeners.size();
        for (int i = 0; i < listenerCount; ++i) {
            GEventListener listener = listeners.elementAt(i);
            try {
                listener.eventsOccurred(briroto, type, events, data);
            } catch (Exception e) {
                Debug.log(Debug.INFO, "[CommonSink.eventsOccurred] " +
                        listener.toString() + ".eventsOccurred trown an exception");
            }
        }

        dispatching = false;

        // Queued changes are applied in the order they were made: an add followed by a remove of
        // the same listener leaves it unsubscribed, and a duplicate add is filtered by
        // insertListener.
        int pendingCount = pendingChanges.size();
        for (int i = 0; i < pendingCount; ++i) {
            ListenerAction pending = pendingChanges.elementAt(i);
            if (ACTION_ADD == pending.getAction()) {
                insertListener(pending.getListener());
            } else
            if (ACTION_REMOVE == pending.getAction()) {
                listeners.removeElement(pending.getListener());
            }
        }
        pendingChanges.removeAllElements();
    }

    public boolean hasContext(long key) {
        return contexts.containsKey(key);
    }

    public void associateContext(long key, Object context) {
        contexts.put(key, context);
    }

    public Object getContext(long key) {
        return contexts.get(key);
    }

    public void clearContext(long key) {
        contexts.remove(key);
    }

    public Enumeration<Long> getContextKeys() {
        return contexts.keys();
    }

    /**
     * Copies every context of the other sink into this one, replacing entries with equal keys and
     * keeping keys only this sink has.
     */
    public void deriveContext(GEventSink sink) {
        Enumeration<Long> keys = sink.getContextKeys();
        while (keys.hasMoreElements()) {
            Long key = keys.nextElement();
            contexts.put(key, sink.getContext(key));
        }
    }

    /**
     * Walks a clone of the sink's listeners, since removeListener changes the list it would
     * otherwise be indexing; each removal follows the queuing rules above.
     */
    public static void removeAllListeners(GEventSink sink) {
        GArray<GEventListener> listeners = sink.getListeners().clone();
        int listenerCount = listeners.length();
        for (int i = 0; i < listenerCount; ++i) {
            sink.removeListener(listeners.at(i));
        }
    }

    /**
     * One deferred subscription change: the listener and ACTION_ADD or ACTION_REMOVE.
     */
    private static class ListenerAction implements GCommon {
        public GEventListener listener;
        public int action;

        public ListenerAction(GEventListener listener, int action) {
            this.listener = listener;
            this.action = action;
        }

        public GEventListener getListener() {
            return listener;
        }

        public int getAction() {
            return action;
        }
    }

    /**
     * Posted to the handler; run calls the four-argument eventsOccurred, so the thread and
     * reentrancy checks are not made again.
     */
    private static class EventDispatch implements Runnable {
        private GEventSink sink;
        private GBriroto briroto;
        private int type;
        private int events;
        private Object data;

        public EventDispatch(GEventSink sink, GBriroto briroto, int type, int events, Object data) {
            this.sink = sink;
            this.briroto = briroto;
            this.type = type;
            this.events = events;
            this.data = data;
        }

        @Override
        public void run() {
            sink.eventsOccurred(briroto, type, events, data);
        }
    }
}
