/*
 * An email entry of a contact. It keeps the label and address as given, plus a normalized address,
 * and ranks by label so home comes before work and both before the rest.
 */
package com.briroto.android.lib;

public class ContactEmail extends AddressContact {

    public ContactEmail(String label, String email) {
        displayName = label;
        address = email;
        normalizedAddress = getNormalizedAddress(email);
    }

    @Override
    public String getLabel() {
        return displayName;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public int getSortRank() {
        return getSortRank(displayName);
    }

    /**
     * Trimmed and lower-cased, e.g. " Ann@Example.COM" becomes "ann@example.com". Null stays null.
     */
    public static String getNormalizedAddress(String address) {
        if (null == address) {
            return null;
        }
        return address.trim().toLowerCase();
    }

    /**
     * Home addresses rank 0 and work addresses 1, ignoring case; null or other labels rank 10.
     */
    public static int getSortRank(String label) {
        if (null == label) {
            return 10;
        }

        // Only whole labels match, so "Home " with a trailing space ranks 10.
        if (label.equalsIgnoreCase("home")) {
            return 0;
        } else
        if (label.equalsIgnoreCase("work")) {
            return 1;
        } else {
            return 10;
        }
    }
}
