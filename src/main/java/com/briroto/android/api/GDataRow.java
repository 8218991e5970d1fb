/*
 * Each row's value is a GPrimitive, next to a long time and a long partner id.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * One data property of a ticket: time, partner id, name and value.
 */
public interface GDataRow extends GCommon
{
    long getTime();
    long getPartnerId();
    String getName();
    GPrimitive getValue();
}
