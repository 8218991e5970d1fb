/*
 * A postal address entry of a contact, with the same label ranking and normalization scheme as
 * ContactEmail, except that whitespace inside the address is also collapsed.
 */
package com.briroto.android.lib;

public class ContactPostal extends AddressContact {

    public ContactPostal(String label, String postal) {
        displayName = label;
        address = postal;
        normalizedAddress = getNormalizedAddress(postal);
    }

    @Override
    public String getLabel() {
        return displayName;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public int getSortRank() {
        // Reuses the email ranking, so postal and email entries rank their labels the same way.
        return ContactEmail.getSortRank(displayName);
    }

    /**
     * Lower-cased, with each run of whitespace (line breaks included) turned into one space and
     * the ends trimmed, e.g. "1 Main St\nSpringfield " becomes "1 main st springfield". Null stays
     * null.
     */
    public static String getNormalizedAddress(String address) {
        if (null == address) {
            return null;
        }
        return address.trim().replaceAll("\\s+", " ").toLowerCase();
    }
}
