/*
 * A GTrigger that also carries an invite code string.
 */
package com.briroto.android.api;

public interface GRemoteTrigger extends GTrigger
{
    String getInviteCode();
}
