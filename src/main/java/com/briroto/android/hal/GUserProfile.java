/*
 * getName and getAvatar give what fetch read, so fetch is called first and its result checked.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;

/**
 * The device owner's own name and picture.
 */
public interface GUserProfile extends GCommon
{
    /**
     * Reads the profile; false when there is none or it cannot be read.
     */
    boolean fetch();
    String getName();
    GDrawable getAvatar();
}
