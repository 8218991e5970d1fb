/*
 * send takes the instance that delivers the event.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * An event prepared ahead and sent later, when what it reports has happened.
 */
interface GEvent extends GCommon
{
    void send(GBriroto briroto);
}
