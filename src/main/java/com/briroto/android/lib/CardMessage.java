/*
 * Value object for one chat message on a card, holding the sender's identity, the text, the
 * creation time and a read flag. One constructor copies its fields straight from a chat card
 * event. The sender nickname and avatar URL are not in the event, so they must be supplied
 * afterwards through the setters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardMessage implements GCardMessagePrivate
{
    /**
     * Leaves every field null or false, with a creation time of zero, so the setters must fill it
     * in.
     */
    public CardMessage()
    {
        _createdTime    = 0L;
    }

    /**
     * The caller decides the read flag; CardMessages passes true when the event's user is the
     * local user, so one's own messages start out read.
     */
    public CardMessage(GCardEvent event, boolean read)
    {
        _id             = event.getId();
        _cardId         = event.getCardId();
        _senderUserId   = event.getUserId();
        _senderMemberId = event.getCardMemberId();
        _createdTime    = event.getCreatedTime();

        GPrimitive data = event.getData();
        // An event without a data payload gives a message whose text stays null.
        if (data != null)
        {
            // Reads the same msg key that CardMessages.sendMessage writes into outgoing chat event
            // data.
            _text = data.getString(Helpers.staticString("msg"));
        }
        _read = read;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    @Override
    public String getText()
    {
        return _text;
    }

    @Override
    public String getCardId()
    {
        return _cardId;
    }

    @Override
    public String getSenderMemberId()
    {
        return _senderMemberId;
    }

    @Override
    public String getSenderUserId()
    {
        return _senderUserId;
    }

    @Override
    public String getSenderNickname()
    {
        return _senderNickname;
    }

    @Override
    public String getSenderAvatarUrl()
    {
        return _senderAvatarUrl;
    }

    @Override
    public boolean isRead()
    {
        return _read;
    }

    @Override
    public void setId(String id)
    {
        _id = id;
    }

    @Override
    public void setCardId(String cardId)
    {
        _cardId = cardId;
    }

    @Override
    public void setUserId(String userId)
    {
        _senderUserId = userId;
    }

    @Override
    public void setSenderNickname(String nickname)
    {
        _senderNickname = nickname;
    }

    @Override
    public void setSenderAvatarUrl(String avatarUrl)
    {
        _senderAvatarUrl = avatarUrl;
    }

    @Override
    public void setCardMemberId(String cardMemberId)
    {
        _senderMemberId = cardMemberId;
    }

    @Override
    public void setText(String text)
    {
        _text = text;
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        _createdTime = createdTime;
    }

    @Override
    public void setIsRead(boolean isRead)
    {
        _read = isRead;
    }

    private String  _id;
    private String  _cardId;
    private String  _text;
    private long    _createdTime;
    private String  _senderUserId;
    private String  _senderNickname;
    private String  _senderAvatarUrl;
    private String  _senderMemberId;
    private boolean _read;
}
