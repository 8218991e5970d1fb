/*
 * Marker type returned by GTrigger.getTimeConstraint; it adds no members to GCommon.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

public interface GTimeConstraint extends GCommon
{
}
