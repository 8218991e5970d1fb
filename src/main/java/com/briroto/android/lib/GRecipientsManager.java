/*
 * Declares the saved list of invite recipients, with lookup by filter, a membership check, and
 * removal by index.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Most-recent-first list of the recipients invites were sent to, kept in storage.
 */
public interface GRecipientsManager extends GCommon
{
    void start(GBriroto briroto);
    void stop();
    GArray<GInvite> getRecipients();
    /**
     * Returns only the recipients that match the filter.
     */
    GArray<GInvite> getRecipients(String filter);
    void addRecipient(GInvite recipient);
    boolean hasRecipient(GInvite recipient);
    /**
     * Index 0 is the most recent recipient.
     */
    void removeRecipient(int index);
}
