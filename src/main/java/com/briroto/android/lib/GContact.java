/*
 * Each contact keeps its address as given and in a normalized form, with a label, a type code and
 * a sort rank.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * One way to reach a person. Types: 1 phone, 2 email, 3 postal address. Lower sort ranks come
 * first in a person's contact list.
 */
public interface GContact extends GCommon
{
    int getType();
    String getLabel();
    String getAddress();
    String getNormalizedAddress();
    int getSortRank();
}
