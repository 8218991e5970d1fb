/*
 * Holds the fields every person shares, which subclasses fill through the protected fields, with
 * plain getters over them. The static getNormalizedName gives the form PersonListImpl applies to
 * its query. addContact keeps the contact list ordered by sort rank as it grows.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

///////////////////////////////////////////////////////////////////////////
// PersonBase ///////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////

/**
 * Base class for people: names with their normalized forms, an avatar and contacts kept in
 * sort-rank order.
 */
abstract class PersonBase implements GPerson
{
    /**
     * Lower-cased with whitespace runs collapsed to one space and the ends trimmed, so names that
     * differ only in case or spacing compare equal. Null or blank names give null.
     */
    public static String getNormalizedName(String name)
    {
        if (null == name)
        {
            return null;
        }
        // Example: "  Ann   MARIE " becomes "ann marie", while a name of only spaces trims to
        // empty and gives null. toLowerCase uses the default locale.
        String normalized = name.trim().replaceAll("\\s+", " ").toLowerCase();
        return (0 == normalized.length()) ? null : normalized;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getNormalizedName()
    {
        return normalizedName;
    }

    @Override
    public String getFirstName()
    {
        return firstName;
    }

    @Override
    public String getNormalizedFirstName()
    {
        return normalizedFirstName;
    }

    @Override
    public String getLastName()
    {
        return lastName;
    }

    @Override
    public String getNormalizedLastName()
    {
        return normalizedLastName;
    }

    @Override
    public String getCompany()
    {
        return company;
    }

    @Override
    public String getNormalizedCompany()
    {
        return normalizedCompany;
    }

    @Override
    public GImage getAvatar()
    {
        return avatar;
    }

    @Override
    public GArray<GContact> getContacts()
    {
        // The backing vector itself is returned, so a caller sees contacts added later.
        return contacts;
    }

    /**
     * Inserted after every contact of the same or a lower rank, so equal ranks keep the order in
     * which they were added.
     */
    @Override
    public void addContact(GContact contact)
    {
        int rank = contact.getSortRank();
        int index = contacts.size();
        // Scanning from the end finds the slot after the last contact whose rank is not above the
        // new one. With ranks 1, 2, 2, 5, a new rank 2 goes in at index 3, before the 5.
        while ((index > 0) && (contacts.elementAt(index - 1).getSortRank() > rank))
        {
            --index;
        }
        contacts.insertElementAt(contact, index);
    }

    @Override
    public int getSpan()
    {
        // A plain person covers one entry; MergedPerson overrides this with the sum of the two
        // people it joins.
        return 1;
    }

    protected long id;
    protected String _name;
    protected String normalizedName;
    protected String firstName;
    protected String normalizedFirstName;
    protected String lastName;
    protected String normalizedLastName;
    protected String company;
    protected String normalizedCompany;
    protected GImage avatar;
    protected GVector<GContact> contacts = new GVector<GContact>();
}
