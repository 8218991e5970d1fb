/*
 * Carries an id, a name and an icon, and createInvite yields an invite from the application
 * itself.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * An application that invites can be sent through.
 */
public interface GApplication extends GCommon
{
    String getId();
    String getName();
    GImage getIcon();
    GInvite createInvite();
}
