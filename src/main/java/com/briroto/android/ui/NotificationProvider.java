/*
 * Turns events from a GBriroto instance into Android status-bar notifications for a service: an
 * ongoing countdown for active tickets, arrival prompts, received and request notices, an
 * invitation notice and per-card message threads. serviceStarted must run first: it stores the
 * service and GBriroto, creates the channels on API 26 and later, and registers this object as a
 * listener on the GBriroto, each history ticket, each card's message list, the card manager and
 * the network and battery managers. serviceStopped undoes these registrations and cancels what is
 * shown. eventsOccurred dispatches on the what_ code and why_ bit flags to private helpers that
 * create, replace or remove the inner notification objects held in fields. Each inner class
 * extends BaseNotification, which takes its own id from the shared nextNotificationId counter and
 * keeps its own builder, so posting again with that id replaces the visible entry.
 */
package com.briroto.android.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GCardMessage;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.R;
import com.briroto.android.hal.GResourceGateway;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Reflection;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GHistoryManagerPrivate;
import com.briroto.android.lib.GTicketPrivate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * All state lives in instance fields, and the inner notification classes read service, briroto,
 * resourceGateway and nextNotificationId from the enclosing instance, so they work only between
 * serviceStarted and serviceStopped.
 */
public class NotificationProvider implements GEventListener, GNotificationProvider
{
    /**
     * CHANNEL_ID is the default for every BaseNotification; MESSAGE_CHANNEL_ID is used only by
     * MessageNotification through its getChannelId override.
     */
    private static String CHANNEL_ID = "briroto_channel";
    private static String MESSAGE_CHANNEL_ID = "briroto_message_channel";

    /**
     * Request codes passed to createPendingServiceIntent; notifications that share a code and an
     * equal Intent replace each other's pending intents. Codes 3 and 4 are written as literals in
     * RequestNotification and ArrivalNotification.
     */
    static final int REQUEST_CODE_STATUS = 0;
    static final int REQUEST_CODE_RECEIVED = 1;
    static final int REQUEST_CODE_INVITATION = 2;
    static final int REQUEST_CODE_MESSAGE = 5;

    /**
     * These equal the platform's NotificationManager.IMPORTANCE_DEFAULT and IMPORTANCE_HIGH; the
     * general channel uses the first, the message channel the second.
     */
    static final int IMPORTANCE_DEFAULT = 3;
    static final int IMPORTANCE_HIGH = 4;

    private GResourceGateway resourceGateway;
    private Service service;
    private GBriroto briroto;

    // the system notification manager
    private NotificationManager nm = null;

    // our currently active notifications
    private OngoingNotification ongoingNotification = null;
    /**
     * Each field holds at most one live notification of its kind; the show and clear helpers below
     * replace or null them.
     */
    private InvitationNotification invitationNotification;
    private ReceivedNotification receivedNotification;
    private RequestNotification requestNotification;
    /**
     * Keyed by card id, one MessageNotification per card. MessageNotification.remove deletes its
     * own entry, so any code that removes while iterating must iterate a copy.
     */
    private Map<String, MessageNotification> cardNotifications = new HashMap<String, MessageNotification>();
    

    /**
     * Seeds ids from the current time in seconds masked to the low 30 bits, so the start is never
     * negative; a seconds count of 0x40000005 starts ids at 5. Each BaseNotification takes the
     * next value.
     */
    private int nextNotificationId = 0x3fffffff & (int)(System.currentTimeMillis() / 1000L);

    /**
     * Looks the manager up lazily through the current service and caches it; serviceStopped resets
     * the cache, so a call before serviceStarted or after serviceStopped dereferences a null
     * service.
     */
    public NotificationManager getNotificationManager() {
        if (nm == null) {
            nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return nm;
    }

    /**
     * Start notification service
     */
    @Override
    public void serviceStarted(Service service, GBriroto briroto)
    {
        // Both fields are set before createChannels and before any listener is registered, because
        // channel creation and every event handled afterwards go through service and briroto.
        this.service = service;
        this.briroto = briroto;
        // The gateway supplies the drawable ids used for icons, both in getStrengthIcon and at the
        // fixed indices used by the inner classes.
        resourceGateway = ((GBrirotoPrivate)this.briroto).getContextHolder().getResourceGateway();

        createChannels();

        // register for events
        this.briroto.addListener(this);

        // register for ticket changes
        GHistoryManager history = this.briroto.getHistoryManager();
        if (null != history) {
            // Tickets already in history are subscribed here; tickets added later are subscribed
            // in eventsOccurred, so both paths are needed for every ticket to report to this
            // listener.
            for (GTicket ticket : history.getTickets()) {
                ticket.addListener(this);
            }
        }

        // register for card changes
        GCardManager cm = this.briroto.getCardManager();
        if (null != cm) {
            // Same split for cards: existing cards' message lists are subscribed now, and the card
            // manager listener lets eventsOccurred subscribe cards that appear later.
            for (GCard card : cm.getCards()) {
                card.getCardMessages().addListener(this);
            }
            cm.addListener(this);
        }

        // register for network changes
        GNetworkManager nm = this.briroto.getNetworkManager();
        if (null != nm) {
            nm.addListener(this);
        }

        // register for battery changes
        GBatteryManager bm = this.briroto.getBatteryManager();
        if (null != bm) {
            bm.addListener(this);
        }

    }

	/**
     * Stop notification service
     */
    @Override
    public void serviceStopped()
    {
        // cancel timer
	    if (null != ongoingNotification) {
            // The timer is cancelled first so a pending onFinish cannot rebuild the ongoing
            // notification while the service is being torn down.
            ongoingNotification.cancelTimer();
        }

        // stop handling events
	    if (briroto != null)
        {
		    // Unregistration mirrors serviceStarted and must happen while briroto is still set,
		    // since every manager is reached through it.
		    GNetworkManager nm = this.briroto.getNetworkManager();
		    if (null != nm)
		    {
			    nm.removeListener(this);
		    }

            GBatteryManager bm = this.briroto.getBatteryManager();
            if (null != bm) {
                bm.removeListener(this);
            }

            GHistoryManager history = this.briroto.getHistoryManager();
            if (null != history) {
                for (GTicket ticket : history.getTickets()) {
                    ticket.removeListener(this);
                }
            }

            GCardManager cm = this.briroto.getCardManager();
            if (null != cm) {
                for (GCard card : cm.getCards()) {
                    card.getCardMessages().removeListener(this);
                }
                cm.removeListener(this);
            }

            this.briroto.removeListener(this);
            // With briroto null, computeRemaining finds no tickets and addTicketArrivedEvent
            // returns at once.
            this.briroto = null;
        }

        // cancel all our open notifications
        clearReceivedNotification(0);
        // Passing zero takes the removal branch of each helper, so the received, invitation and
        // request notifications are cancelled and their fields nulled.
        updateInvitationNotification(0);
        clearRequestNotification(0);

        if (ongoingNotification != null) {
            // Routed through removeNotification, which matches this id, cancels the entry and
            // nulls ongoingNotification.
            removeNotification(ongoingNotification.notificationId);
        }

        // card notifications
        ArrayList<MessageNotification> arrayList = new ArrayList<MessageNotification>(cardNotifications.values());
        // A copy of the values is iterated because each remove() deletes its entry from
        // cardNotifications; iterating the HashMap directly would throw
        // ConcurrentModificationException.
        for (MessageNotification notification : arrayList) {
            notification.remove();
        }

        // the manager was looked up through the service that stops; a new start looks it up again
        service = null;
        nm = null;
    }

    /**
     * Process the given array of events
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int what_, int why_, Object extra_)
    {
        // Dispatch is by what_ code, then by why_ bits; within each else-if chain only the first
        // set bit in the listed order is handled, so a why_ carrying both 0x80000 and 0x8000 runs
        // only the arrival path.
        if (1 == what_)
        {
            if (0 != (0x80000 & why_))
            {
                addTicketArrivedEvent((GTicket)extra_);
            }
            else if (0 != (0x8000 & why_))
            {
                GTicket ticket = (GTicket) extra_;
                // Subscribing the new ticket lets its own later events reach this method; the
                // ongoing notification is refreshed only once history is synced and the ticket is
                // active.
                ticket.addListener(this);

                GHistoryManager history = briroto.getHistoryManager();
                if (history.isSynced() && ticket.isActive())
                {
                    updateOngoingNotification();
                }
            }
            else if (0 != (0x10000 & why_))
            {
                GTicket ticket = (GTicket)extra_;
                // The ticket is unsubscribed before the refresh, so it no longer feeds updates
                // into this listener.
                ticket.removeListener(this);

                updateOngoingNotification();
            }
            else if (0 != (0x20 & why_))
            {
                updateOngoingNotification();
            }
            else if (0 != (0x1000000 & why_))
            {
                updateOngoingNotification();
            }
            else if (0 != (0x100000 & why_))
            {
                // a ticket invite received (through push), as InviteRequest raises it
                showReceivedNotification((GUserTicket)extra_);
            }
            else if (0 != (0x80 & why_))
            {
                // cancel all card notifications
                ArrayList<MessageNotification> arrayList = new ArrayList<MessageNotification>(cardNotifications.values());
                // A copy is iterated for the same reason as in serviceStopped: remove() edits
                // cardNotifications.
                for (MessageNotification notification : arrayList) {
                    notification.remove();
                }
            }
        }
        else if (4 == what_)
        {
            // Each of these four bits leads to the same refresh; the chain only ensures that one
            // refresh runs per event.
            if (0 != (1 & why_))
            {
                updateOngoingNotification();
            }
            else if ((why_ & 0x10) != 0)
            {
                updateOngoingNotification();
            }
            else if (0 != (2 & why_))
            {
                updateOngoingNotification();
            }
            else if ((why_ & 0x4000) != 0)
            {
                updateOngoingNotification();
            }
        }
        else if (21 == what_)
        {
            if (0 != (2 & why_))
            {
                // Subscribes the card's message list, the same registration serviceStarted makes
                // for cards that already exist.
                GCard card = (GCard) extra_;
                card.getCardMessages().addListener(this);
            }
        }
        else if (29 == what_)
        {
            if (0 != (0x10 & why_))
            {
                // Adds the message to its card's notification, creating that notification if the
                // card has none.
                showCardMessage((GCardMessage) extra_);
            }
            else if (0 != (0x80 & why_))
            {
                // Here extra_ is a card's message list; its card id finds the notification to
                // remove, and nothing happens if none is shown.
                String id = ((GCardMessages) extra_).getCardId();
                MessageNotification n = cardNotifications.get(id);
                if (n != null) {
                    n.remove();
                }
            }
        }
        else if (5 == what_)
        {
            // Either of the two low bits triggers a network refresh of the ongoing notification.
            if (0 != (3 & why_))
            {
                onNetworkEvent();
            }
        }
        else if (6 == what_) {
            // Any why_ under this code refreshes the battery state.
            onBatteryEvent();
        }
        else if (131074 == what_)
        {
            // The two chains here are independent: one why_ may trigger a branch from each, and
            // extra_ is cast to GUserTicket in the first chain and to Long in the second.
            if (0 != (0x40 & why_))
            {
                showRequestNotification((GUserTicket)extra_);
            }
            else if (0 != (0x80 & why_))
            {
                showReceivedNotification((GUserTicket)extra_);
            }

            if (0 != (1 & why_))
            {
                // Casting Object to long unboxes a Long, and any other type throws
                // ClassCastException; the narrowing to int then keeps only the low 32 bits.
                long count = (long)extra_;
                clearReceivedNotification((int)count);
            }
            else if (0 != (2 & why_))
            {
                long count = (long)extra_;
                updateInvitationNotification((int)count);
            }
            else if (0 != (4 & why_))
            {
                long count = (long)extra_;
                clearRequestNotification((int)count);
            }
            else if (0 != (0x20 & why_))
            {
                long notificationId = (long)extra_;
                // Removes whichever tracked notification carries this id; ids not tracked here are
                // ignored.
                removeNotification((int)notificationId);
            }
        }
    }

    /**
     * Battery availability has changed
     */
    private void onBatteryEvent() {
        // Battery and network events never create the ongoing notification; they only refresh one
        // that exists.
        if (ongoingNotification != null) {
            ongoingNotification.updateBattery();
        }
    }

    /**
     * Network availability has changed
     */
    private void onNetworkEvent() {
        if (ongoingNotification != null) {
            ongoingNotification.updateNetwork();
        }
    }

    /**
     * Update ongoing notification
     */
    private void updateOngoingNotification() {
        // Created lazily on the first event that needs it; removeNotification and serviceStopped
        // null it, so a later event builds a fresh one with a new id.
        if (ongoingNotification == null) {
            ongoingNotification = new OngoingNotification();
        }
        ongoingNotification.update();
    }

    /**
     * Handle ARRRIVED.. ticket ended notification swipe events
     */
    public void addTicketArrivedEvent(GTicket ticket)
    {
        // Each guard returns without showing anything: no provider state, no config, arrival
        // notifications disabled in the service, or expire-on-arrival not exactly 1.
        if (briroto == null) {
            return;
        }

        GConfig config = briroto.getConfig();
        if (null == config) {
            return;
        }

        if (!BrirotoService.areXoaNotificationsEnabled()) {
            return;
        }

        if (1 != config.getExpireOnArrival())
        {
            return;
        }

        long now = System.currentTimeMillis();
        // The object is not stored anywhere here; it registers itself as a ticket listener and
        // removes its own notification when that ticket reports the event it waits for.
        new ArrivalNotification(ticket, now);
    }

    /**
     * Show received notification
     */
    private void showReceivedNotification(GUserTicket ticket)
    {
        // clear existing
        if (null != receivedNotification) {
            // Only one received notification is kept; the old one is cancelled, and the new one
            // takes a new id.
            receivedNotification.remove();
        }

        // create new
        receivedNotification = new ReceivedNotification(ticket);
    }

    private void createChannels() {
        // Channels exist from API 26 on; below that the channel id given to each builder has no
        // effect.
        if (Build.VERSION.SDK_INT >= 26) {

            NotificationManager nm = getNotificationManager();
            String name = service.getString(R.string.remaining_title_briroto);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setDescription("Briroto notification");
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            // The pattern alternates wait and vibrate durations in milliseconds, starting with a 0
            // ms wait.
            channel.setVibrationPattern(new long[] { 0, 50, 30, 50, 70, 50, 30, 50 });
            nm.createNotificationChannel(channel);

            name = "Briroto message";
            channel = new NotificationChannel(MESSAGE_CHANNEL_ID, name, IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setDescription("Briroto message notification");
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[] { 0, 50, 30, 50, 70, 50, 30, 50 });
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Show card message
     */
    private void showCardMessage(GCardMessage message)
    {
        String cardId = message.getCardId();

        // get notification
        MessageNotification n = cardNotifications.get(cardId);
        // A card keeps one notification: its first message creates it and stores it under the card
        // id, and later messages are appended and posted again under the same id.
        if (n == null) {
            n = new MessageNotification(message);
            cardNotifications.put(cardId, n);
        }
        else {
            n.addMessage(message);
        }
    }

    /**
     * Show request notification
     */
    private void showRequestNotification(GUserTicket ticket)
    {
        // clear existing
        if (null != requestNotification) {
            // Only one request notification is kept; the old one is cancelled before the new one
            // is built.
            requestNotification.remove();
        }

        // create new
        requestNotification = new RequestNotification(ticket);
    }

    /**
     * Clear incoming friend notification
     */
    private void clearReceivedNotification(int countPending)
    {
        // A positive pending count leaves the notification in place; zero or less cancels it and
        // clears the field, so a count of 2 keeps it.
        if (countPending <= 0)
        {
            if (null != receivedNotification)
            {
                receivedNotification.remove();
                receivedNotification = null;
            }
        }
    }

    /**
     * Inform user of new invitation request
     */
    private void updateInvitationNotification(int countPending)
    {
        // Creates the notice on the first positive count and removes it when the count falls to
        // zero or less; a count of 3 while one is already shown changes nothing, so the notice is
        // not posted again.
        if ((countPending > 0) && (null == invitationNotification))
        {
            invitationNotification = new InvitationNotification();
        }
        else if ((countPending <= 0) && (null != invitationNotification))
        {
            invitationNotification.remove();
            invitationNotification = null;
        }
    }

    /**
     * Clear outgoing friend request notification
     */
    private void clearRequestNotification(int countActive)
    {
        // Same rule as clearReceivedNotification, applied to the active count.
        if (countActive <= 0)
        {
            if (null != requestNotification)
            {
                requestNotification.remove();
                requestNotification = null;
            }
        }
    }

    /**
     * Removes the notification with the specified id
     */
    private void removeNotification(int id) {

        Debug.log(1, "Removing Notification");

        // Card notifications are searched first; returning right after remove() keeps this loop
        // from continuing over a map that remove() has just changed.
        for (MessageNotification message : cardNotifications.values()) {
            if (id == message.notificationId) {
                message.remove();
                return;
            }
        }

        // Otherwise at most one of the single tracked notifications matches; that one is cancelled
        // and its field nulled.
        if(null != ongoingNotification && id == ongoingNotification.notificationId)
        {
            ongoingNotification.remove();
            ongoingNotification = null;
        }
        else if(null != invitationNotification && id == invitationNotification.notificationId)
        {
            invitationNotification.remove();
            invitationNotification = null;
        }
        else if(null != receivedNotification && id == receivedNotification.notificationId)
        {
            receivedNotification.remove();
            receivedNotification = null;
        }
        else if(null != requestNotification && id == requestNotification.notificationId)
        {
            requestNotification.remove();
            requestNotification = null;
        }
    }

    /**
     * Return an icon for the given number of viewers
     */
    protected int getStrengthIcon(int strength)
    {
        // Maps a count onto drawable indices 0 to 9, clamped at both ends: 12 gives index 9, 4
        // gives 4, and 0 or any negative value gives 0.
        if (strength >= 9) {
            return resourceGateway.getDrawable(9);
        }
        if (strength >= 8) {
            return resourceGateway.getDrawable(8);
        }
        if (strength >= 7) {
            return resourceGateway.getDrawable(7);
        }
        if (strength >= 6) {
            return resourceGateway.getDrawable(6);
        }
        if (strength >= 5) {
            return resourceGateway.getDrawable(5);
        }
        if (strength >= 4) {
            return resourceGateway.getDrawable(4);
        }
        if (strength >= 3) {
            return resourceGateway.getDrawable(3);
        }
        if (strength >= 2) {
            return resourceGateway.getDrawable(2);
        }
        if (strength >= 1) {
            return resourceGateway.getDrawable(1);
        }
        return resourceGateway.getDrawable(0);
    }

    /**
     * Base class for managed notifications.
     */
    private class BaseNotification extends NotificationCompat
    {
        /**
         * Drawn from the enclosing counter at construction, so every instance has its own id even
         * if it is never posted.
         */
        protected final int notificationId;
        protected final Builder builder;

        /**
         * Builder is NotificationCompat.Builder, reached by extending NotificationCompat.
         * getChannelId is called from this constructor; the override in MessageNotification takes
         * effect because it returns a constant, not a field set by the subclass constructor.
         */
        public BaseNotification() {
            notificationId = nextNotificationId++;
            builder = new Builder(service, getChannelId());
        }

        /*
        * Remove our notification from the notification bar.
        */
        public void remove()
        {
            // Cancelling by id only removes the posted entry; subclasses that track more state
            // override this.
            getNotificationManager().cancel(notificationId);
        }

        protected void setTitle(String title) {
            builder.setContentTitle(title);
        }

        protected void setText(String text) {
            builder.setContentText(text);
        }

        protected String getChannelId() {return CHANNEL_ID;}
    }

    /**
     * Show the ongoing glympses notification in the drawer.
     */
    private class OngoingNotification extends BaseNotification
    {
        /**
         * The ticker is shown only on the first update after creation or after the notification
         * was hidden; consumeTicker clears this flag and the hide branch of update sets it again.
         */
        private boolean showTicker = true;

        private String title;

        private CountDownTimer countdownTimer;

        /**
         * Records whether startForeground has been called for the current visible period; the
         * battery and network warnings only apply while it is true.
         */
        private boolean foregroundStarted = false;

        public OngoingNotification()
        {
            // Failures while setting up the builder are logged and swallowed, so construction
            // never throws.
            try
            {
                // set up notification
                builder.setTicker(null)
                    .setSmallIcon(resourceGateway.getDrawable(0))
                    .setWhen(0)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(
                        createPendingServiceIntent(service, BrirotoService.getServiceNotificationIntent(service), REQUEST_CODE_STATUS));

                // CATEGORY_STATUS and the other category constants come from NotificationCompat;
                // setCategory is applied only on API 21 and later.
                if (Build.VERSION.SDK_INT >= 21) {
                    builder.setCategory(CATEGORY_STATUS);
                }
            }
            catch (Exception t)
            {
                Debug.ex(t, false);
            }
        }

        /*
        * Updates the common elements, then shows
        * the duration and recipient counts.
        */
        private void update()
        {
            builder.setWhen(0).setTicker((showTicker ? consumeTicker() : null));

            // compute the remaining time for active tickets
            if (computeRemaining())
            {
                try
                {
                    // show the duration and counts
                    getNotificationManager().notify(notificationId, builder.build());

                    // notify that we're being used in a long-running foreground operation and won't be killed
                    if (!foregroundStarted) {
                        // startForeground ties the service to this entry using the same id and
                        // content; it runs only on the first successful computation after each
                        // hide.
                        foregroundStarted = true;
                        Reflection._Service.startForeground(service, notificationId, builder.build());
                    }

                    // Battery takes precedence: if low, updateBattery overwrites icon and text,
                    // and the network warning applies only when battery is fine. Neither call
                    // loops back into update, because foregroundStarted is already true here, so
                    // both methods post the warning and return.
                    if (!isBatteryOk()) {
                        updateBattery();
                    }
                    else if (!isNetworkOk()) {
                        updateNetwork();
                    }
                }
                catch (Exception t)
                {
                    Debug.ex(t, false);
                }
            }
            else
            {
                // With nothing to show, the countdown stops, the entry is cancelled, the service
                // leaves the foreground and the ticker is re-armed for the next time tickets
                // become active.
                cancelTimer();
                // clear the notification bar
                getNotificationManager().cancel(notificationId);
                foregroundStarted = false;
                Reflection._Service.stopForeground(service, true);
                showTicker = true;
                builder.setTicker(null);
            }
        }

        /**
        * Calculate the amount of time remaining and show a countdown timer
        * returns false if notification should be deleted, true if it should be displayed
        */
        private boolean computeRemaining()
        {
            // Accumulators over the scanned tickets: total viewing and viewers, the count of
            // tickets still running, and the longest remaining time together with that ticket's
            // duration.
            long duration = 0;
            int  viewing  = 0;
            int  viewers  = 0;
            int  activeTicketCount  = 0;
            long longestRemaining = 0;

            if (null != briroto) {

                // Don't show notification if app is running in the foreground and out-of-app notifications are disabled
                if (briroto.isActive() && (!BrirotoService.areOngoingNotificationsEnabledInForeground())) {
                    // Returning false here hides the notification through the else branch of
                    // update.
                    return false;
                }

                long now = briroto.getTime();

                GHistoryManagerPrivate history = (GHistoryManagerPrivate) briroto.getHistoryManager();
                if (null != history) {

                    for (GTicket ticket : Helpers.emptyIfNull(briroto.getHistoryManager().getTickets())) {
                        // The scan stops at the first sibling ticket or the first ticket that
                        // history reports inactive at now; tickets after it are not looked at.
                        if (ticket.isSibling() || !history.isActive(ticket, now))
                            break;

                        long remaining = 0;
                        // Remaining time is clamped at zero, so an expired ticket counts neither
                        // as active nor toward the longest time.
                        if (ticket.getExpireTime() > now) {
                            remaining = ticket.getExpireTime() - now;
                        }
                        if (remaining > 0) {
                            ++activeTicketCount;

                            // sum the view/recipient counts
                            int ticketViewing = 0;
                            int ticketViewers = 0;

                            // Counts from every invite are summed; invites reporting 1 and 2
                            // viewing make the ticket contribute 3 to viewing.
                            for (GInvite invite : Helpers.emptyIfNull(ticket.getInvites())) {
                                ticketViewing += invite.getViewing();
                                ticketViewers += invite.getViewers();
                            }

                            // update group state
                            viewing += ticketViewing;
                            viewers  += ticketViewers;
                        }

                        // keep track of the longest-remaining ticket so we can show a ticker
                        if (remaining > longestRemaining) {
                            // Duration is taken from the ticket with the longest remaining time,
                            // so the two values handed to startCountdown belong to the same
                            // ticket.
                            longestRemaining = remaining;
                            duration = ticket.getDuration();
                        }
                    }
                }
            }

            // if we have any active tickets, display the time
            if (activeTicketCount >= 1) {

                // show the icon
                int icon = getStrengthIcon(viewing);
                // The small icon reflects the total viewing count through getStrengthIcon.
                builder.setSmallIcon(icon);

                // show the time
                title = service.getString(R.string.remaining_title, Helpers.formatDuration(service, longestRemaining, true));
                // The title field feeds the ticker, while the countdown rewrites the visible
                // content title as time passes.
                startCountdown(longestRemaining, duration);

                // update the counts
                showDetails(viewing, viewers);
                return true;
            }

            return false;
        }

        /**
        * Return the ticker string once, so we only show it when we first
        * get a notification.
        */
        private String consumeTicker()
        {
            // Clearing the flag before returning means later updates pass a null ticker until the
            // hide branch of update re-arms it.
            showTicker = false;
            return title;
        }

        /**
        * Start a countdown timer
        */
        private void startCountdown(long remaining, long duration)
        {
            // Any running timer is cancelled first, so this object drives at most one countdown at
            // a time.
            cancelTimer();

            // Ticks every 1000 ms for the remaining milliseconds, so 90000 ms gives about 90 ticks
            // before onFinish.
            countdownTimer = new CountDownTimer(remaining, 1000)
            {
                @Override
                public void onTick(long remaining)
                {
                    // Each tick rewrites the content title with the time left and posts under the
                    // same id, replacing the previous entry.
                    String title = String.format(service.getString(R.string.remaining_title), Helpers.formatDuration(service,
                            remaining, true));
                    setTitle(title);
                    getNotificationManager().notify(notificationId, builder.build());
                }

                @Override
                public void onFinish()
                {
                    // onFinish goes back through the outer field, so nothing happens if the
                    // notification was removed and nulled; otherwise computeRemaining decides
                    // whether it is shown again or hidden.
                    if (ongoingNotification != null)
                    {
                        // computeRemaining will create a notification icon of the correct size
                        ongoingNotification.update();
                    }
                }
            };

            countdownTimer.start();
        }

        /**
         * Cancel the countdown timer
         */
        private void cancelTimer()
        {
            // Cancelling stops further ticks and the onFinish call; the timer reference itself is
            // kept.
            if (null != countdownTimer)
            {
                countdownTimer.cancel();
            }
        }

        /**
        * Show the details of currently active tickets
        */
        private void showDetails(int viewing_, int viewers_)
        {
            // show who we're sending to, and a colored icon if we're being viewed
            String text = String.format(service.getString(R.string.remaining_details),
                                        viewing_,
                                        viewers_);
            // Posts at once, so the counts appear before the first countdown tick.
            setText(text);
            getNotificationManager().notify(notificationId, builder.build());
        }

        private boolean isBatteryOk() {
            // Defaults to OK when there is no battery manager, so a missing manager never produces
            // a warning.
            boolean batteryOk = true;
            // briroto must still be set when this runs. serviceStopped() nulls it.
            GBatteryManager batteryManager = briroto.getBatteryManager();
            if (batteryManager != null) {
                batteryOk = batteryManager.isBatteryOk();
            }
            return batteryOk;
        }

        public void updateBattery() {
            if (!isBatteryOk()) {
                // The warning replaces icon and text only while in the foreground; otherwise, or
                // when battery is fine, a full update restores the normal content.
                if (foregroundStarted) {

                    builder.setSmallIcon(resourceGateway.getDrawable(13));
                    setText(service.getString(R.string.low_battey_warning));
                    getNotificationManager().notify(notificationId, builder.build());

                    return;
                }
            }

            update();
        }

        private boolean isNetworkOk() {
            // Unlike the battery check, a missing network manager counts as not OK.
            boolean networkOk = false;
            GNetworkManager networkManager = briroto.getNetworkManager();
            if ((networkManager != null) && (!networkManager.isNetworkError())) {
                networkOk = true;
            }
            return networkOk;
        }

        public void updateNetwork() {
            if (!isNetworkOk()) {
                // Same pattern as updateBattery, with the no-network message.
                if (foregroundStarted) {

                    builder.setSmallIcon(resourceGateway.getDrawable(13));
                    setText(service.getString(R.string.no_network_connection));
                    getNotificationManager().notify(notificationId, builder.build());

                    return;
                }
            }

            update();
        }
    }

    /**
     * Our notification when an destination has arrived.
     */
    private class ArrivalNotification extends BaseNotification implements GEventListener
    {
        /**
         * Gives up before posting if the ticket has no id; the id already taken by the base
         * constructor is then left unused.
         */
        private ArrivalNotification(GTicket ticket, long when)
        {
            try
            {
                String id = ticket.getId();
                if (Helpers.isEmpty(id)) return;

                // Listening to the ticket is what lets this notification remove itself, since
                // nothing in the enclosing class keeps a reference to it.
                ticket.addListener(this);

                String title = (String) service.getText(R.string.arrived_at_destination);

                builder.setTicker(title)
                    .setSmallIcon(resourceGateway.getDrawable(10))
                    .setWhen(when)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setVibrate(new long[] { 0, 50, 30, 50, 70, 50, 30, 50 });

                Intent cintent = new Intent(service, BrirotoService.class);
                // The action is a JSON string carrying the ticket id as tid and this
                // notification's id as nid for the service to read; ticket abc with notification
                // id 7 gives tid abc and nid 7.
                cintent.setAction(
                        "{\"GLYMPSE_ACTION\":\"expire\",\"tid\":\"" + id +
                                "\",\"nid\":" + notificationId + "}");
                // Content and delete intents share request code 4 but their actions differ, so the
                // platform keeps them as separate pending intents.
                PendingIntent pcintent = createPendingServiceIntent(service, cintent, 4);
                builder.setContentIntent(pcintent);

                Intent dintent = new Intent(service, BrirotoService.class);
                dintent.setAction(
                        "{\"GLYMPSE_ACTION\":\"clear\",\"tid\":\"" + id +
                                "\",\"nid\":" + notificationId + "}");
                builder.setDeleteIntent(createPendingServiceIntent(service, dintent, 4));

                setTitle(title);
                setText(service.getString(R.string.click_to_expire));

                if (Build.VERSION.SDK_INT >= 21) {
                    builder.setCategory(CATEGORY_EVENT);
                }

                getNotificationManager().notify(notificationId, builder.build());
            }
            catch (Exception e)
            {
                Debug.ex(e, false);
            }
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int what, int why, Object extra) {

            if (4 == what)
            {
                // Only this what and why combination removes the notification; exceptions from the
                // cast or the removal are ignored.
                if ((why & 2) != 0) {

                    // stop listening and remove the notification

                    try {
                        GTicket ticket = (GTicket)extra;
                        ticket.removeListener(this);
                        remove();
                    }
                    catch (Throwable e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Our inter-app notification in the drawer.
     */
    private class ReceivedNotification extends BaseNotification
    {
        /**
         * There is no try/catch here, so a failure while building or posting propagates to
         * eventsOccurred.
         */
        private ReceivedNotification(GUserTicket userTicket)
        {
            // build our click intent
            Intent intent = BrirotoService.getServiceNotificationIntent(service);

            PendingIntent pintent = createPendingServiceIntent(service, intent, REQUEST_CODE_RECEIVED);

            // build our notification
            builder.setContentTitle(userTicket.getUser().getNickname())
                    .setContentText(service.getString(R.string.briroto_was_received))
                    .setLocalOnly(true)
                    .setAutoCancel(true)
                    .setContentIntent(pintent)
                    .setSmallIcon(R.drawable.notification_received);

            if (Build.VERSION.SDK_INT >= 21) {
                builder.setCategory(CATEGORY_MESSAGE);
            }

            // notify
            NotificationManagerCompat.from(service).notify(notificationId, builder.build());
        }
    }

    /**
     * Our simple notification in the drawer.
     */
    private class SimpleNotification extends BaseNotification
    {
        /**
         * Shared base for one-line alerts; the request code chooses which pending-intent slot the
         * click intent uses.
         */
        private SimpleNotification(String title_, String text_, int requestCode)
        {
            try
            {
                builder.setTicker(title_)
                        .setSmallIcon(resourceGateway.getDrawable(12))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setVibrate(new long[] { 0, 50, 30, 50, 70, 50, 30, 50 })
                        .setContentIntent(
                            createPendingServiceIntent(service, BrirotoService.getServiceNotificationIntent(service), requestCode));

                if (Build.VERSION.SDK_INT >= 21) {
                    builder.setCategory(CATEGORY_MESSAGE);
                }

                setTitle(title_);
                setText(text_);

                getNotificationManager().notify(notificationId, builder.build());
            }
            catch (Exception t)
            {
                Debug.ex(t, false);
            }
        }
    }

    /**
     * Card message notification in the drawer.
     */
    private class MessageNotification extends BaseNotification
    {
        /**
         * messages feeds MessagingStyle on API 24 and later, cardMessages the big-text fallback
         * below it, so only one of the two grows on a given device.
         */
        private String cardId;
        private Vector<GCardMessage> cardMessages = new Vector<GCardMessage>();
        private Vector<MessagingStyle.Message> messages = new Vector<MessagingStyle.Message>();

        public MessageNotification(GCardMessage message) {
            super();
            // cardId is set before addMessage so remove() can later delete the right map entry.
            this.cardId = message.getCardId();
            addMessage(message);
        }

        @Override
        protected String getChannelId() {return MESSAGE_CHANNEL_ID;}

        /**
         * Add a new message
         */
        public void addMessage(GCardMessage message)
        {
            // below API 24 fall back to a big text style
            if (Build.VERSION.SDK_INT < 24) {

                // build our notification
                showBigTextMessage(message);
                // Below API 24 showBigTextMessage builds and posts the whole notification, and
                // this method stops here.
                return;
            }

            // create new message
            this.messages.add(new MessagingStyle.Message(message.getText(), message.getCreatedTime(), message.getSenderNickname()));

            // get our self user
            String sender = briroto.getUserManager().getSelf().getNickname();

            // hook up latest message
            MessagingStyle style = new MessagingStyle(sender);
            // Every stored message is re-added to a fresh style, so the posted entry always shows
            // the whole thread; posting the same id replaces the earlier one.
            for (MessagingStyle.Message m : messages) {
                style.addMessage(m);
            }

            // build our click intent
            Intent cintent = BrirotoService.getServiceCardMessageIntent(service, message.getId(), notificationId);
            // Click and delete intents share REQUEST_CODE_MESSAGE; the delete action embeds this
            // notification's id, so it differs from every other card's delete intent.
            PendingIntent pcintent = createPendingServiceIntent(service, cintent, REQUEST_CODE_MESSAGE);

            Intent dintent = new Intent(service, BrirotoService.class);
            dintent.setAction(
                    "{\"GLYMPSE_ACTION\":\"clear\",\"nid\":" + notificationId + "}");
            PendingIntent pdintent = createPendingServiceIntent(service, dintent, REQUEST_CODE_MESSAGE);

            // build our notification
            builder.setLocalOnly(true)
                    .setAutoCancel(true)
                    .setStyle(style)
                    .setContentIntent(pcintent)
                    .setDeleteIntent(pdintent)
                    .setVibrate(new long[] { 0, 50, 30, 50, 70, 50, 30, 50 })
                    .setSmallIcon(R.drawable.notification_received);

            if (Build.VERSION.SDK_INT >= 21) {
                builder.setCategory(CATEGORY_MESSAGE);
            }

            // notify
            NotificationManagerCompat.from(service).notify(notificationId, builder.build());
        }

        /**
         * Show the messages with a big text style
         */
        private void showBigTextMessage(GCardMessage message) {

            // create new message
            cardMessages.add(message);

            // hook up latest message
            StringBuilder builder2 = new StringBuilder();
            // Joins all texts with newlines and drops the last one, so texts a and b give a,
            // newline, b; the list is never empty here because the message was just added.
            for (GCardMessage m : cardMessages) {
                builder2.append(m.getText());
                builder2.append('\n');
            }
            builder2.deleteCharAt(builder2.length() - 1);

            // create BigText style
            BigTextStyle style = new BigTextStyle().bigText(builder2).setBigContentTitle(briroto.getUserManager().getSelf().getNickname());

            // build our click intent
            Intent cintent = BrirotoService.getServiceCardMessageIntent(service, message.getId(), notificationId);
            PendingIntent pcintent = createPendingServiceIntent(service, cintent, REQUEST_CODE_MESSAGE);

            Intent dintent = new Intent(service, BrirotoService.class);
            dintent.setAction(
                    "{\"GLYMPSE_ACTION\":\"clear\",\"nid\":" + notificationId + "}");
            PendingIntent pdintent = createPendingServiceIntent(service, dintent, REQUEST_CODE_MESSAGE);

            // build our notification
            builder.setLocalOnly(true)
                    .setAutoCancel(true)
                    .setStyle(style)
                    .setContentTitle(briroto.getUserManager().getSelf().getNickname())
                    .setContentText(cardMessages.lastElement().getText())
                    .setContentIntent(pcintent)
                    .setDeleteIntent(pdintent)
                    .setSmallIcon(R.drawable.notification_received);

            // notify
            NotificationManagerCompat.from(service).notify(notificationId, builder.build());
        }

        /**
         * Besides cancelling, clears both message lists and drops the map entry, so the next
         * message for this card starts a new notification with a new id.
         */
        @Override
        public void remove() {
            super.remove();
            messages.clear();
            cardMessages.clear();
            cardNotifications.remove(this.cardId);
        }
    }

    /**
     * Our inter-app invite notification in the drawer.
     */
    private class InvitationNotification extends SimpleNotification
    {
        private InvitationNotification()
        {
            // Posts at once through the SimpleNotification constructor, using
            // REQUEST_CODE_INVITATION for the click intent.
            super(service.getString(R.string.group_invitation_was_received), service.getString(R.string.click_to_view), REQUEST_CODE_INVITATION);
        }
    }

    /**
     * Our inter-app request notification in the drawer.
     */
    private class RequestNotification extends BaseNotification
    {
        private RequestNotification(GUserTicket userTicket)
        {
            // get the private ticket
            GTicketPrivate ticketPrivate = (GTicketPrivate) userTicket.getTicket();

            // build our click intent
            Intent intent = BrirotoService.getServiceNotificationIntent(service);

            // Request code 3 keeps this click intent in a slot apart from the received notice's
            // code.
            PendingIntent pintent = createPendingServiceIntent(service, intent, 3);

            // build our notification
            builder.setContentTitle(userTicket.getUser().getNickname())
                    .setContentText(service.getString(R.string.request_was_received))
                    .setContentIntent(pintent)
                    .setSmallIcon(R.drawable.notification_received);

            if (Build.VERSION.SDK_INT >= 21) {
                builder.setCategory(CATEGORY_MESSAGE);
            }

            // add action to send briroto back (wearables)
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
            Intent replyIntent = BrirotoService.getServiceRequestIntent(service, ticketPrivate);
            // The reply intent uses the counter's current value as its request code without
            // advancing it.
            PendingIntent replyPendingIntent = PendingIntent.getService(
                    service,
                    nextNotificationId,
                    replyIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(R.drawable.glogo_v2,
                            service.getString(R.string.reply_with_a_briroto),
                            replyPendingIntent)
                            .build();
            // The action is added only through the wearable extender, so it appears on wearables;
            // the phone entry has only the click intent.
            wearableExtender.addAction(action);

            // create large background image for wearables
            Bitmap b = BitmapFactory.decodeResource(service.getResources(), R.drawable.bg_wru);
            wearableExtender.setBackground(b);

            // add WearableExtender to wearables
            wearableExtender.extend(builder);

            // notify
            NotificationManagerCompat.from(service).notify(notificationId, builder.build());
        }
    }

    /**
     * Gets a service PendingIntent with FLAG_CANCEL_CURRENT, which cancels any existing one with
     * the same request code and an equal Intent (compared by action, data, type, component and
     * categories, not extras) before creating a new one.
     */
    public static PendingIntent createPendingServiceIntent(Context context, Intent intent, int requestCode) {
        int requestId = requestCode;
        PendingIntent pintent = PendingIntent.getService(context, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Above API 18 the returned intent is cancelled and requested again, so the caller always
        // receives a newly created PendingIntent.
        if (Build.VERSION.SDK_INT > 18) {
            pintent.cancel();
            // create it again
            pintent = PendingIntent.getService(context, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pintent;
    }
}
