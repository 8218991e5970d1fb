/*
 * Holds a card member's member ID, user ID and card ID as mutable strings; each setter overwrites
 * its field and each getter returns it unchanged, with nothing validated.
 */
package com.briroto.android.lib;

class CardMemberDescriptorImpl implements GCardMemberDescriptorPrivate {
    /**
     * Every field stays null until its setter is called.
     */
    public CardMemberDescriptorImpl() {
        // Nothing more to do.
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public String getUserId() {
        return m_userId;
    }

    @Override
    public String getCardId() {
        return m_cardId;
    }

    @Override
    public void setId(String id) {
        m_id = id;
    }

    @Override
    public void setUserId(String userId) {
        m_userId = userId;
    }

    @Override
    public void setCardId(String cardId) {
        m_cardId = cardId;
    }

    /**
     *  Card member ID.
     */
    private String m_id;

    /**
     *  Card user ID.
     */
    private String m_userId;

    /**
     *  Card ID.
     */
    private String m_cardId;
}
