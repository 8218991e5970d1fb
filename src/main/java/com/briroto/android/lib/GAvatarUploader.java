/*
 * Lifecycle plus avatar upload: uploadAvatar sends a drawable, isUploadingAvatar reports whether
 * an upload is under way, and isAvatarSynced whether the avatar is synced.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Uploads the user's own avatar image.
 */
public interface GAvatarUploader extends GCommon
{
    void start(GBrirotoPrivate briroto);
    void stop();
    boolean uploadAvatar(GDrawablePrivate drawable);
    boolean isUploadingAvatar();
    boolean isAvatarSynced();
}
