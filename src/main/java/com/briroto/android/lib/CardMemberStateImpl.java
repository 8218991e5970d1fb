/*
 * Tracks a member's last acknowledge time and fires a state-changed event when it changes. start
 * must supply the context before any event can go out. stop drops both the context and the event,
 * so later time changes are stored without notice.
 */
package com.briroto.android.lib;

class CardMemberStateImpl implements GCardMemberStatePrivate {
    public CardMemberStateImpl() {
        m_lastAcknowledgeTime = 0;
    }

    @Override
    public long getLastAcknowledgeTime() {
        return m_lastAcknowledgeTime;
    }

    @Override
    public void start(GBrirotoPrivate briroto) {
        m_briroto = briroto;
    }

    @Override
    public void stop() {
        m_stateChangedEvent = null;
        m_briroto = null;
    }

    @Override
    public void setStateChangedEvent(GEvent stateChangedEvent) {
        m_stateChangedEvent = stateChangedEvent;
    }

    @Override
    public void setLastAcknowledgeTime(long lastAcknowledgeTime) {
        // An equal value returns early, so setting the same time again sends no event.
        if (lastAcknowledgeTime == m_lastAcknowledgeTime) {
            return;
        }

        // Set the new time.
        m_lastAcknowledgeTime = lastAcknowledgeTime;
        // The new time is kept even without a context; it is just not announced.
        if (null == m_briroto) {
            return;
        }

        // Dispatch the event.
        if (null != m_stateChangedEvent) {
            m_stateChangedEvent.send(m_briroto);
        }
    }

    /**
     *  Event fired when state for the *current* member changes.
     */
    private GEvent m_stateChangedEvent;

    /**
     *  Last time the member state was acknowledged.
     */
    private long m_lastAcknowledgeTime;

    /**
     *  Briroto context.
     */
    private GBrirotoPrivate m_briroto;
}
