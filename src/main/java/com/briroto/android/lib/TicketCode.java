/*
 * cleanupInviteCode normalises typed input, base32ToLong packs a canonical code five bits per
 * character, and toLong chains the two. getInviteAspect then reads the aspect from that number.
 * All methods are static and keep no state; null and 0 mark an unusable code throughout.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Invite codes: base32 words (digits and letters without I, L, O and U) of up to 12 characters,
 * so one code is one positive 60-bit number. The low 3 bits of that number are the code's aspect:
 * 1 ticket invite, 2 ticket request, 3 card invite; 0 is no valid code.
 */
class TicketCode
{
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /**
     * 12 characters of 5 bits give 60 bits, so the value stays below 2^63 and positive.
     */
    private static final int MAX_LENGTH = 12;

    /**
     * Returns the canonical form of a code as typed or shown: separators ('-' and blanks) are
     * dropped, letters upper-cased, O read as 0 and I or L as 1. Returns null when nothing is
     * left, when the code is too long, or when any other character is found.
     */
    public static String cleanupInviteCode(String code)
    {
        if (Helpers.isEmpty(code))
        {
            return null;
        }

        StringBuilder clean = new StringBuilder(code.length());
        for (int i = 0, length = code.length(); i < length; ++i)
        {
            // Upper-casing first lets o, i and l map too: "ab-lo" becomes "AB10".
            char c = Character.toUpperCase(code.charAt(i));
            if (('-' == c) || Character.isWhitespace(c))
            {
                continue;
            }
            if ('O' == c)
            {
                c = '0';
            }
            else if (('I' == c) || ('L' == c))
            {
                c = '1';
            }
            if (ALPHABET.indexOf(c) < 0)
            {
                return null;
            }
            clean.append(c);
        }

        // Length is checked after separators are gone, so "ABCD-EFGH-JKMN" (12 symbols) passes.
        if ((0 == clean.length()) || (clean.length() > MAX_LENGTH))
        {
            return null;
        }
        return clean.toString();
    }

    /**
     * Value of a code in any accepted form, or 0 when it is not a code.
     */
    public static long toLong(String code)
    {
        String clean = cleanupInviteCode(code);
        return (null == clean) ? 0 : base32ToLong(clean);
    }

    /**
     * Value of a canonical code, or 0 when it holds a character outside the alphabet.
     */
    public static long base32ToLong(String code)
    {
        long value = 0;
        for (int i = 0, length = code.length(); i < length; ++i)
        {
            int digit = ALPHABET.indexOf(code.charAt(i));
            if (digit < 0)
            {
                return 0;
            }
            // Most significant character first: "21" gives (2 << 5) | 1 = 65.
            value = (value << 5) | digit;
        }
        return value;
    }

    public static int getInviteAspect(long word)
    {
        // Low 3 bits only: 65 & 7 = 1, a ticket invite.
        return (int)(word & 7);
    }
}
