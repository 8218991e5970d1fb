/*
 * Contacts manager: start, stop and setActive bind it, addProvider adds sources and refresh
 * reloads them. getPersonList returns a list for a query and span, and abort ends work on one
 * list. findPeopleForInvites matches invites and reports through an event, and the three clear
 * methods drop all data, the search, or the lookup.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GContactsProvider;

/**
 * Merges the people of all contacts providers, searches them and matches them to invites.
 */
public interface GContactsManager extends GCommon
{
    void start(GBriroto briroto);
    void stop();
    void setActive(boolean active);
    void addProvider(GContactsProvider provider);
    void refresh();
    GPersonList getPersonList(String query, int span);
    void abort(GPersonList list);
    void findPeopleForInvites(GArray<GInvite> invites, GEvent event);
    void clear();
    void clearSearch();
    void clearLookup();
}
