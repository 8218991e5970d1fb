package com.briroto.android.hal;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for listeners that turn engine, user, avatar and ticket events into notify() calls.
 * Subclasses override send(), onStart() and onStop().
 */
public class EventListenerBase implements GEventListener {
    /**
     * Virtual methods
     */

    public void send(int type) {
    }

    public void setActive(boolean activate) {
    }

    /**
     * Start method needs to be called before using the object.
     */

    public void start(GBriroto briroto) {
        // store references & add listeners
        _briroto = briroto;
        // The same wrapper expression is used in stop() and for each ticket. Removal therefore
        // depends on Helpers.wrapThis(this) giving a listener that matches the one added here.
        GEventListener listener = Helpers.wrapThis(this);
        _briroto.addListener(listener);

        // add listeners for user and avatar events
        _user = _briroto.getUserManager().getSelf();
        _user.addListener(listener);
        _user.getAvatar().addListener(listener);

        // notify subclasses
        onStart();
    }

    /**
     * onStop() runs before the listeners are removed, so subclasses can still reach _briroto and
     * _user there. stop() needs an earlier start(), since it reads _briroto and _user.
     */
    public void stop() {
        // notify subclasses
        onStop();

        // remove listeners and release references
        GEventListener listener = Helpers.wrapThis(this);
        _briroto.removeListener(listener);
        _user.removeListener(listener);
        _user.getAvatar().removeListener(listener);
        for (GTicket t : _tickets) {
            t.removeListener(listener);
        }
        _tickets.clear();

        // release reference
        _briroto = null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    @Override
    public void eventsOccurred(GBriroto origin, int type, int code, Object target) {
        switch (type) {
            case 1:
                GTicket ticket;
                if (0 != (code & 0x20)) {
                    // replay "added" events for tickets already in history
                    origin.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
                } else if (0 != (code & 0x8000)) {
                    // ticket added
                    ticket = (GTicket) target;
                    // Only the user's own tickets raise a notification, and only when their state
                    // has a bit of 0x12 set.
                    if (ticket.isMine() && 0 != (ticket.getState() & 0x12)) {
                        notify(2);
                    }

                    // listen for events from this ticket
                    ticket.addListener(Helpers.wrapThis(this));
                    _tickets.add(ticket);
                } else if (0 != (code & 0x10000)) {
                    // ticket removed
                    ticket = (GTicket) target;
                    if (origin.isStarted()) {
                        notify(2);
                    }
                    // stop listening for this ticket
                    ticket.removeListener(Helpers.wrapThis(this));
                    _tickets.remove(ticket);
                }
                break;
            case 3:
                if (0 != (code & 1)) {
                    notify(1);
                }
                break;
            case 4:
                ticket = (GTicket) target;
                // Each flag produces its own notify(2), so when both are set two notifications are
                // sent.
                if (0 != (code & 0x10) && ticket.isMine()) {
                    notify(2);
                }
                if (0 != (code & 0x1000000) && ticket.isMine()) {
                    notify(2);
                }
                break;
            case 7:
                if (0 != (code & 1)) {
                    notify(1);
                }
                break;
            default:
                break;
        }
    }

    protected void notify(int type) {
        // Notifications are dropped while the user has no id.
        if (null == _user.getId()) {
            // if there is no valid user, just let it be
            return;
        }

        // let subclasses deliver the notification
        send(type);
    }

    protected GBriroto _briroto;
    protected GUser    _user;
    private final List<GTicket> _tickets = new ArrayList<GTicket>();
}
