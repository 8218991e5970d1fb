/*
 * Engine-side departure trigger holding the place to watch, which can be set later, and a config
 * primitive.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTrigger;
import com.briroto.android.core.GPrimitive;

interface GDepartureTriggerPrivate extends GTrigger
{
    GPlace getLocation();
    GPrimitive getConfig();
    void setLocation(GPlace location);
}
