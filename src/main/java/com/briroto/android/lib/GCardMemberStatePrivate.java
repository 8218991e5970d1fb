/*
 * Engine-side member state: start and stop bind it to an instance, and setters keep a prepared
 * event for state changes and the time of the last acknowledgement.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberState;

/**
 * The engine's side of a card member's state.
 */
interface GCardMemberStatePrivate extends GCardMemberState
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setStateChangedEvent(GEvent stateChangedEvent);
    void setLastAcknowledgeTime(long lastAcknowledgeTime);
}
