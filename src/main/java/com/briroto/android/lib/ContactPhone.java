/*
 * Phone-number contact entry of type 1, keeping the raw number, a normalized form and a label that
 * sets its sort rank.
 */
package com.briroto.android.lib;

public class ContactPhone extends AddressContact {

    public ContactPhone(String label, String phone) {
        displayName = label;
        address = phone;
        normalizedAddress = getNormalizedAddress(phone);
    }

    @Override
    public String getLabel() {
        return displayName;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getSortRank() {
        return getSortRank(displayName);
    }

    /**
     * Keeps only digits and '+': "+1 (555) 010-2000" becomes "+15550102000"; null gives null and a
     * string without digits gives an empty string.
     */
    public static String getNormalizedAddress(String address) {
        if (null == address) {
            return null;
        }

        int len = address.length();
        StringBuilder buf = new StringBuilder(len);
        char[] src = address.toCharArray();
        for (int i = 0; i < len; ++i) {
            char ch = src[i];
            if (('0' <= ch && ch <= '9') || ('+' == ch)) {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * Case-insensitive: mobile 0, iphone 1, work 2; any other label, or null, gets 10.
     */
    public static int getSortRank(String label) {
        if (null == label) {
            return 10;
        }

        if (label.equalsIgnoreCase("mobile")) {
            return 0;
        } else
        if (label.equalsIgnoreCase("iphone")) {
            return 1;
        } else
        if (label.equalsIgnoreCase("work")) {
            return 2;
        } else {
            return 10;
        }
    }
}
