/*
 * Getter-only value with no setters; the same three types appear on GGroupMember.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A user, one of its tickets and the invite through which it is seen.
 */
public interface GUserTicket extends GCommon
{
    GUser getUser();
    GTicket getTicket();
    GInvite getInvite();
}
