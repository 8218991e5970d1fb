/*
 * Keeps the chat history of one card as a list built from card events, with the tail treated as
 * the latest message, and tracks which received messages the local user has read. Storage loads
 * only once both the Briroto instance and the card id are set. start and setCardId can therefore
 * come in either order. addEvents appends new chat messages and applies chat_status receipts, then
 * fires mask-29 events through the sink with bit flags in the extra value. A read timestamp under
 * key ts is persisted per card, and it keeps notifyNewMessages from announcing the same message
 * twice.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMessage;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Comparator;
import java.util.Enumeration;

class CardMessages implements GCardMessagesPrivate
{
    private interface MessageComparator extends Comparator<GCardMessage>
    {
    }

    private static class CreatedTimeComparator implements MessageComparator
    {
        @Override
        public int compare(GCardMessage lhs, GCardMessage rhs)
        {
            return compareCreatedTime(lhs, rhs);
        }

        public int compareCreatedTime(GCardMessage o1, GCardMessage o2)
        {
            long t1 = o1.getCreatedTime();
            long t2 = o2.getCreatedTime();
            // Compares the times explicitly rather than subtracting them, because the long
            // difference could overflow once narrowed to an int.
            return (t1 < t2) ? -1 : (t1 > t2) ? +1 : 0;
        }
    }

    public CardMessages()
    {
        _sink = new CommonSink(Helpers.staticString("CardMessages"));

        _messageList        = new GVector<GCardMessage>();
        _messageComparator  = new CreatedTimeComparator();
        _messageTable       = new GHashtable<String, GCardMessage>();
        _storage            = new FileStorageUnit();
    }

    @Override
    public GArray<GCardMessage> getMessageList()
    {
        return _messageList;
    }

    @Override
    public String getCardId()
    {
        return _cardId;
    }

    @Override
    public String sendMessage(String text)
    {
        // Sending counts as having read everything received so far, so a receipt up to the current
        // last message is recorded before the new message goes out.
        confirmRead(lastMessage());

        // The random id is used as the client event id of the new card event and is also the value
        // returned.
        String messageId = Platform.getRandom4Hex();
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(Helpers.staticString("msg"), text);
        // Returns null, and creates no event, when the collection is stopped or the card cannot be
        // found.
        return (!createCardEvent(Helpers.staticString("chat"), data, messageId)) ? null : messageId;
    }

    @Override
    public boolean hasUnreadMessages()
    {
        // Only the newest message is checked, and a message from the local user is created already
        // read, so sending a message clears this flag.
        GCardMessage lastMessage = lastMessage();
        return (lastMessage != null && !lastMessage.isRead());
    }

    @Override
    public boolean confirmRead(String messageId)
    {
        GCardMessage message = findMessageById(messageId);
        return confirmRead(message);
    }

    @Override
    public boolean confirmRead(GCardMessage message)
    {
        if (message == null) return false;

        // Nothing is posted or fired unless at least one message actually changed from unread to
        // read, so confirming the same message again does nothing.
        boolean result = markReadUpTo(message.getCreatedTime());
        if (result)
        {
            GPrimitive data = CoreFactory.createPrimitive(2);
            data.put(Helpers.staticString("read_message_id"), message.getId());
            // Posts a chat_status event carrying the confirmed message id. markReadByEvents
            // handles chat_status events from the local user through their creation time, not this
            // id.
            createCardEvent(Helpers.staticString("chat_status"), data, null);

            // 136 is 128 plus 8, so this sets the same bit 8 that addEvents sets when chat_status
            // events mark messages read.
            eventsOccurred(_briroto, 29, 136, Helpers.wrapThis(this));
        }
        return result;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        loadStorage();
    }

    @Override
    public void stop()
    {
        // After stop, addEvents is ignored, createCardEvent fails and getSelfUserId returns null,
        // because the Briroto reference is cleared. The card id and the loaded store are kept.
        _storage.stop();

        _messageList.removeAllElements();
        _sink.removeAllListeners();

        _briroto = null;
    }

    @Override
    public void setCardId(String cardId)
    {
        _cardId = cardId;

        // Reloads the per-card store so that the read timestamp follows the new card. The reload
        // does nothing until start has run.
        loadStorage();
    }

    @Override
    public void addEvents(GVector<GCardEvent> events)
    {
        // Ignore if stopped already
        if (_briroto == null)
        {
            return;
        }

        // Ignore empty event list
        int length = events.size();
        if (length == 0)
        {
            return;
        }

        // Start scanning just before the last message we already have
        int scanIndex = length - 1;
        // Events are processed from the highest index down to 0 and appended in that order, so
        // lower indices count as later. Finding the id of the current tail marks where the
        // already-known events end.
        GCardMessage lastMessage = lastMessage();
        if (lastMessage != null)
        {
            String lastId = lastMessage.getId();
            for (int i = 0; i < length; i++)
            {
                if (Helpers.safeEquals(lastId, events.elementAt(i).getId()))
                {
                    // The loop has no break, so the highest matching index wins. Example: with
                    // four events and lastId at index 2, scanIndex becomes 1 and only indices 1
                    // and 0 are new. A match at index 0 gives -1 and the method returns. With no
                    // match, scanIndex stays 3 and all four events are processed.
                    scanIndex = i - 1;
                }
            }
        }
        if (scanIndex < 0) return;

        // Process any new events from scanIndex down to the first one
        int changed = 0;
        GVector<GCardEvent> chatStatusEvents = new GVector<GCardEvent>();
        String selfUserId = getSelfUserId();
        for (int i = scanIndex; i >= 0; --i)
        {
            GCardEvent event = events.elementAt(i);

            if (Helpers.safeEquals(event.getType(), Helpers.staticString("chat")))
            {
                boolean readByChat = Helpers.safeEquals(selfUserId, event.getUserId());
                GCardMessagePrivate message = new CardMessage(event, readByChat);
                String userId = message.getSenderUserId();
                if (userId != null)
                {
                    // Nickname and avatar come from the user manager; if the sender is unknown
                    // there, both stay null.
                    GUser user = _briroto.getUserManager().findUserByUserId(userId);
                    if (user != null)
                    {
                        message.setSenderNickname(user.getNickname());
                        message.setSenderAvatarUrl(user.getAvatar().getUrl());
                    }
                }
                _messageList.addElement(message);
                // A chat sent by the local user sets bit 2 of changed, and a chat from anyone else
                // sets bit 4.
                changed |= readByChat ? 2 : 4;
            }
            else if (Helpers.safeEquals(event.getType(), Helpers.staticString("chat_status")))
            {
                chatStatusEvents.addElement(event);
            }
        }

        // Receipts are applied only after all new chats are in the list, so a receipt can mark
        // messages that arrived in the same batch.
        boolean readByEvents = markReadByEvents(chatStatusEvents);
        if (readByEvents)
        {
            changed |= 8;
        }

        if ((changed & 4) != 0)
        {
            notifyNewMessages();
        }

        // This fires even when changed is 0, for example when the batch held only events of other
        // types.
        eventsOccurred(_briroto, 29, changed, Helpers.wrapThis(this));
    }

    @Override
    public void notifySynced()
    {
        eventsOccurred(_briroto, 29, 1, Helpers.wrapThis(this));
    }

    @Override
    public void notifyMessageStatus(String messageId, String status)
    {
        GPrimitive objData = CoreFactory.createPrimitive(1);
        objData.put(messageId);
        objData.put(status);
        objData.put(_cardId);
        eventsOccurred(_briroto, 29, (messageId != null) ? 32 : 64, objData);
    }

    @Override
    public void notifyMessageDataUpdated()
    {
        eventsOccurred(_briroto, 29, 256, Helpers.wrapThis(this));
    }

    private GCardMessage lastMessage()
    {
        return (_messageList.size() > 0) ? _messageList.elementAt(_messageList.size() - 1) : null;
    }

    private GCardMessage findMessageById(String messageId)
    {
        int length = _messageList.length();
        for (int i = 0; i < length; i++)
        {
            GCardMessage message = _messageList.elementAt(i);
            if (Helpers.safeEquals(message.getId(), messageId))
            {
                return message;
            }
        }
        return null;
    }

    private boolean createCardEvent(String type, GPrimitive data, String clientEventId)
    {
        GBrirotoPrivate briroto = _briroto;
        if (briroto == null) return false;

        GCardPrivate card = (GCardPrivate)briroto.getCardManager().findCardByCardId(_cardId);
        if (card == null) return false;

        card.createEvent(type, data, clientEventId);
        return true;
    }

    /**
     * Returns true only when some message changed to read; a batch with no chat_status event from
     * the local user changes nothing.
     */
    private boolean markReadByEvents(GArray<GCardEvent> chatStatusEvents)
    {
        // If no events at all, then nothing to mark yet.
        int length = chatStatusEvents.length();
        if (length < 1)
        {
            return false;
        }

        // Search for the latest read message indication by self.
        GCardEvent readEvent = null;
        String selfUserId = getSelfUserId();
        // chatStatusEvents was filled from the highest event index down to 0, so its last element
        // is the latest, and scanning backwards finds the latest receipt from the local user.
        for (int i = length - 1; i >= 0; --i)
        {
            GCardEvent event = chatStatusEvents.at(i);
            if (Helpers.safeEquals(event.getUserId(), selfUserId))
            {
                readEvent = event;
                break;
            }
        }

        // Mark messages read up to the read timestamp.
        boolean result = false;
        if (readEvent != null)
        {
            long readTimestamp = readEvent.getCreatedTime();
            result = markReadUpTo(readTimestamp);
            // The stored timestamp only moves forward, so an older receipt cannot make
            // notifyNewMessages announce messages again.
            if (readTimestamp > getReadTimestamp())
            {
                saveReadTimestamp(readTimestamp);
            }
        }
        return result;
    }

    /**
     * Fires one extra-16 event per newly received message, oldest first, with the message as
     * source, and then stores the newest one's time as ts. Example: with ts 100 and messages from
     * others at 90, 110 and 120, the scan collects 120 and 110, stops at 90, fires for 110 and
     * then 120, and saves 120.
     */
    private void notifyNewMessages()
    {
        // Collect unread messages from the end of the list and reverse
        long readTimestamp = getReadTimestamp();
        GVector<GCardMessage> unreadMessages = new GVector<GCardMessage>();
        String selfUserId = getSelfUserId();
        for (int i = _messageList.size() - 1; i >= 0; --i)
        {
            GCardMessage message = _messageList.elementAt(i);
            // The scan also stops at the local user's own latest message, so nothing older than
            // one's last reply is announced.
            if ((selfUserId != null && Helpers.safeEquals(selfUserId, message.getSenderUserId())) || message.getCreatedTime() <= readTimestamp)
            {
                // Stop at our own message or at one already notified
                break;
            }
            unreadMessages.addElement(message);
        }
        int unreadLength = unreadMessages.size();
        for (int i = unreadLength - 1; i >= 0; --i)
        {
            GCardMessage message = unreadMessages.elementAt(i);
            eventsOccurred(_briroto, 29, 16, message);
        }
        if (unreadLength > 0)
        {
            GCardMessage newestUnread = unreadMessages.elementAt(0);
            saveReadTimestamp(newestUnread.getCreatedTime());
        }
    }

    private void loadStorage()
    {
        // Whichever of start and setCardId runs second performs the load.
        if ((_briroto == null) || (_cardId == null)) return;

        _storage.start(_briroto.getContextHolder(), _briroto.getPrefix(), Helpers.staticString("card_messages"), _cardId);
        _store = _storage.load();
        if (_store == null)
        {
            _store = CoreFactory.createPrimitive(2);
        }
    }

    private void saveStorage()
    {
        _storage.save(_store);
    }

    private void saveReadTimestamp(long value)
    {
        // Nothing is persisted until storage has been loaded.
        GPrimitive store = _store;
        if (store == null) return;

        store.put(Helpers.staticString("ts"), value);
        saveStorage();
    }

    private long getReadTimestamp()
    {
        GPrimitive store = _store;
        // Without a saved ts, the default is 14400000 ms, which is four hours, before the current
        // Briroto time. On a first run, only messages from the last four hours are therefore
        // announced as new.
        if (store != null && store.hasKey(Helpers.staticString("ts")))
        {
            return store.getLong(Helpers.staticString("ts"));
        }
        else
        {
            // Default to four hours ago
            return (_briroto.getTime() - 14400000L);
        }
    }

    /**
     * Example: unread messages from others at 20, 30 and 40 sit above a read one at 10, with
     * timestamp 30. Message 40 stays unread, 30 and 20 are marked, the scan stops at 10, and the
     * result is true.
     */
    private boolean markReadUpTo(long timestamp)
    {
        String selfUserId = getSelfUserId();
        boolean result = false;
        for (int i = _messageList.length() - 1; i >= 0; --i)
        {
            GCardMessagePrivate message = (GCardMessagePrivate)_messageList.at(i);

            if (selfUserId != null && Helpers.safeEquals(selfUserId, message.getSenderUserId()))
            {
                // Our own messages are not part of the read set
                continue;
            }
            if (message.isRead())
            {
                // Stop scanning after first already-read message
                break;
            }
            if (message.getCreatedTime() <= timestamp)
            {
                // If message at or before timestamp, then mark it
                message.setIsRead(true);
                result = true;
            }
        }
        return result;
    }

    private String getSelfUserId()
    {
        if (_briroto != null)
        {
            return _briroto.getUserManager().getSelf().getId();
        }
        return null;
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto theBriroto, int eventMask, int extra, Object source)
    {
        // The sink receives this collection, wrapped, as the sender, even when the source is a
        // single message or a data primitive.
        _sink.eventsOccurred(Helpers.wrapThis(this), theBriroto, eventMask, extra, source);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private CommonSink                          _sink;
    private String                              _cardId;
    /**
     * Per-card persisted data, holding the read timestamp under key ts; it is null until
     * loadStorage runs.
     */
    private GPrimitive                          _store;
    private GBrirotoPrivate                     _briroto;
    /**
     * Messages are kept in append order, and the tail is treated as the latest message throughout.
     */
    private GVector<GCardMessage>               _messageList;
    private Comparator<GCardMessage>            _messageComparator;
    private GHashtable<String, GCardMessage>    _messageTable;
    private FileStorageUnit                     _storage;
}
