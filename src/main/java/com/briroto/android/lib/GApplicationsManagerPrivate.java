/*
 * Adds what the engine needs to the public applications manager: start and stop bind it to an SDK
 * instance, send hands a ticket's invite to an application and returns a boolean, and
 * createApplicationPerson gives the person for an application invite.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplicationsManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;

/**
 * Internal side of the applications manager: lifecycle, sending an invite through an
 * application, and the person that stands for an application invite.
 */
public interface GApplicationsManagerPrivate extends GApplicationsManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    boolean send(GTicket ticket, GInvite invite);
    GPerson createApplicationPerson(GInvitePrivate invite);
}
