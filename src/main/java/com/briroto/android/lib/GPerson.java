/*
 * Declares one merged person. It holds the person's name parts, each with a normalized form for
 * matching, a company, an avatar, and the contacts through which the person can be reached.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A person from the device's contacts, an application or a user, with the ways to reach them.
 * Normalized names are null when the name is missing. The span counts the entries merged into
 * this person.
 */
public interface GPerson extends GCommon
{
    long getId();
    String getName();
    String getNormalizedName();
    String getFirstName();
    String getNormalizedFirstName();
    String getLastName();
    String getNormalizedLastName();
    String getCompany();
    String getNormalizedCompany();
    GImage getAvatar();
    GArray<GContact> getContacts();
    /**
     * Adds one more way to reach the same person to the merged entry.
     */
    void addContact(GContact contact);
    /**
     * A person merged from three entries has a span of 3.
     */
    int getSpan();
}
