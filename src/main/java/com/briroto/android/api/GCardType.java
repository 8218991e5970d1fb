/*
 * Only an id; GCardManager.findCardTypeById looks types up by it.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A kind of card that the server offers.
 */
public interface GCardType extends GCommon
{
    String getId();
}
