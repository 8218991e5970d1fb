/*
 * Marks a place that can also be saved and restored.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GPersistable;

interface GPlacePrivate extends GPlace, GPersistable
{
}
