package com.briroto.android.toolbox.listener;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GVector;
import com.briroto.android.lib.Debug;

/**
 * Listener list of one GSource. Events reach the listeners on the handler's thread only; changes
 * made while dispatch is running are queued and applied after the loop, as in CommonSink.
 */
public class CommonSource implements GSource
{
    private static final int ACTION_ADD = 1;
    private static final int ACTION_REMOVE = 2;

    public CommonSource(String name, GHandler handler)
    {
        _name = name;
        _handler = handler;
        _listeners = new GVector<GListener>();
        _pendingChanges = new GVector<ListenerAction>();
        _dispatching = false;
    }

    @Override
    public boolean addListener(GListener listener)
    {
        if (null == listener)
        {
            return false;
        }
        if (_dispatching)
        {
            _pendingChanges.addElement(new ListenerAction(listener, ACTION_ADD));
            return true;
        }
        return insertListener(listener);
    }

    @Override
    public boolean removeListener(GListener listener)
    {
        if (null == listener)
        {
            return false;
        }
        if (_dispatching)
        {
            _pendingChanges.addElement(new ListenerAction(listener, ACTION_REMOVE));
            return true;
        }
        return _listeners.removeElement(listener);
    }

    /**
     * Returns the live vector, not a copy.
     */
    @Override
    public GArray<GListener> getListeners()
    {
        return _listeners;
    }

    /**
     * Fired off the handler's thread, or while a dispatch is running, the event is posted to the
     * handler and delivered from there.
     */
    @Override
    public void eventsOccurred(GSource source, int type, int code, Object extra1, Object extra2)
    {
        if (0 == _listeners.size())
        {
            return;
        }

        if (!_handler.isMainThread() || _dispatching)
        {
            _handler.post(new EventDispatch(this, source, type, code, extra1, extra2));
            return;
        }

        _dispatching = true;
        int listenerCount = _listeners.size();
        for (int i = 0; i < listenerCount; ++i)
        {
            GListener listener = _listeners.elementAt(i);
            try
            {
                listener.eventsOccurred(source, type, code, extra1, extra2);
            }
            catch (Exception e)
            {
                Debug.log(Debug.INFO, "[CommonSource.eventsOccurred] " + listener.toString() +
                        ".eventsOccurred threw an exception on " + _name + " event " + type);
            }
        }
        _dispatching = false;

        // Applied in queue order, so adding and then removing the same listener leaves it removed.
        int pendingCount = _pendingChanges.size();
        for (int i = 0; i < pendingCount; ++i)
        {
            ListenerAction pending = _pendingChanges.elementAt(i);
            if (ACTION_ADD == pending.action)
            {
                insertListener(pending.listener);
            }
            else
            {
                _listeners.removeElement(pending.listener);
            }
        }
        _pendingChanges.removeAllElements();
    }

    /**
     * Removes every listener of the source, going through a copy of its list.
     */
    public static void removeAllListeners(GSource source)
    {
        GArray<GListener> listeners = source.getListeners().clone();
        int listenerCount = listeners.length();
        for (int i = 0; i < listenerCount; ++i)
        {
            source.removeListener(listeners.at(i));
        }
    }

    private boolean insertListener(GListener listener)
    {
        // An equal listener is never added twice.
        if (_listeners.contains(listener))
        {
            Debug.log(4, "[CommonSource.addListener] Trying to subscribe the same listener " +
                    listener.toString() + " on " + _name);
            return false;
        }
        _listeners.addElement(listener);
        return true;
    }

    private static class ListenerAction
    {
        public GListener listener;
        public int action;

        public ListenerAction(GListener listener, int action)
        {
            this.listener = listener;
            this.action = action;
        }
    }

    private static class EventDispatch implements Runnable
    {
        private CommonSource _target;
        private GSource _source;
        private int _type;
        private int _code;
        private Object _extra1;
        private Object _extra2;

        public EventDispatch(CommonSource target, GSource source, int type, int code, Object extra1, Object extra2)
        {
            _target = target;
            _source = source;
            _type = type;
            _code = code;
            _extra1 = extra1;
            _extra2 = extra2;
        }

        @Override
        public void run()
        {
            _target.eventsOccurred(_source, _type, _code, _extra1, _extra2);
        }
    }

    private String _name;
    private GHandler _handler;
    private GVector<GListener> _listeners;
    private GVector<ListenerAction> _pendingChanges;
    private boolean _dispatching;
}
