/*
 * Builds one person from two. The constructor takes the id from the first person, each name and
 * company field from the first unless it is null, and the span as the sum of both spans. Contacts
 * go in through addContact, so they end up sorted by rank, with the first person's contacts ahead
 * of the second's among equal ranks.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;

/**
 * Two entries for the same name joined into one. The first entry's id, names and avatar win;
 * the second only fills in what the first lacks. Contacts of both are kept, except that a
 * contact of the same type and normalized address as one already held is dropped.
 */
class MergedPerson extends PersonBase
{
    public MergedPerson(GPerson first, GPerson second)
    {
        id = first.getId();
        _name = pick(first.getName(), second.getName());
        normalizedName = pick(first.getNormalizedName(), second.getNormalizedName());
        firstName = pick(first.getFirstName(), second.getFirstName());
        normalizedFirstName = pick(first.getNormalizedFirstName(), second.getNormalizedFirstName());
        lastName = pick(first.getLastName(), second.getLastName());
        normalizedLastName = pick(first.getNormalizedLastName(), second.getNormalizedLastName());
        company = pick(first.getCompany(), second.getCompany());
        normalizedCompany = pick(first.getNormalizedCompany(), second.getNormalizedCompany());
        avatar = (null != first.getAvatar()) ? first.getAvatar() : second.getAvatar();
        // Summing means a merge of merged people counts every entry it covers: a span 2 person
        // merged with a span 1 person gives 3.
        span = first.getSpan() + second.getSpan();

        addContacts(first.getContacts());
        addContacts(second.getContacts());
    }

    @Override
    public int getSpan()
    {
        return span;
    }

    private void addContacts(GArray<GContact> source)
    {
        int count = source.length();
        for (int ii = 0; ii < count; ++ii)
        {
            GContact contact = source.at(ii);
            if (!hasContact(contact))
            {
                addContact(contact);
            }
        }
    }

    private boolean hasContact(GContact contact)
    {
        String address = contact.getNormalizedAddress();
        int count = contacts.size();
        for (int ii = 0; ii < count; ++ii)
        {
            GContact held = contacts.elementAt(ii);
            // A contact with no normalized address never counts as held, so all such contacts are
            // kept even when they are identical. The check also runs while the first person's
            // contacts are added, so duplicates within the first person are dropped too.
            if ((held.getType() == contact.getType()) && (null != address) && address.equals(held.getNormalizedAddress()))
            {
                return true;
            }
        }
        return false;
    }

    private static String pick(String first, String second)
    {
        return (null != first) ? first : second;
    }

    private int span;
}
