/*
 * Fills gaps in the user's own profile: apply sets a nickname where none exists, and an avatar
 * either from a drawable or, through the shared image cache, from a URL that loads later.
 * shouldApply reads the config flag, and canApply tells whether anything is still missing. An
 * apply that changes something clears the flag and saves the config.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.Helpers;

/**
 * Gives the user's own profile a nickname and an avatar where it has none yet, taken from the
 * device's profile or from a link. The config's "g.initProf" allows it for the device's profile;
 * it is cleared once something was applied.
 */
class InitialProfileApplier
{
    public static boolean shouldApply(GBrirotoPrivate briroto)
    {
        return briroto.getConfigPrivate().getContents().getBool(Helpers.staticString("g.initProf"));
    }

    /**
     * True while the user's own profile lacks a nickname or an avatar.
     */
    public static boolean canApply(GBrirotoPrivate briroto)
    {
        GUser self = briroto.getUserManager().getSelf();
        // For example, a user with a nickname whose avatar is in state 3 and has no URL still
        // counts as missing one.
        return (null != self) && (Helpers.isEmpty(self.getNickname()) || !hasAvatar(self));
    }

    public void apply(GBrirotoPrivate briroto, String nickname, String avatarUrl)
    {
        apply(briroto, nickname, avatarUrl, null);
    }

    /**
     * The avatar is the drawable when given; otherwise the image at avatarUrl, once it has loaded.
     */
    public void apply(GBrirotoPrivate briroto, String nickname, String avatarUrl, GDrawable avatar)
    {
        GUser self = briroto.getUserManager().getSelf();
        if (null == self)
        {
            return;
        }

        boolean applied = false;
        if (!Helpers.isEmpty(nickname) && Helpers.isEmpty(self.getNickname()))
        {
            // applied follows setNickname's result, so a refused change does not clear the flag.
            applied = self.setNickname(nickname);
        }

        if (!hasAvatar(self))
        {
            if (null != avatar)
            {
                // The |= keeps a success from the nickname step.
                applied |= self.setAvatar(avatar);
            }
            else if (!Helpers.isEmpty(avatarUrl))
            {
                AvatarImage image = new AvatarImage(avatarUrl, null);
                // The cache is attached before load, so the image goes through the instance's
                // image cache.
                image.attachCache(briroto.getImageCache());
                // The listener is in place before load, so a result reported while load runs is
                // not missed.
                image.addListener(new AvatarLoadListener(self, image));
                // A started load counts as applied, so the flag is cleared before the avatar is
                // actually set.
                applied |= image.load();
            }
        }

        if (applied)
        {
            // With the flag false and saved, shouldApply stays false on later runs.
            briroto.getConfigPrivate().getContents().put(Helpers.staticString("g.initProf"), false);
            briroto.getConfigPrivate().save();
        }
    }

    private static boolean hasAvatar(GUser user)
    {
        GImage image = user.getAvatar();
        // An avatar counts once it has loaded (state 2) or once it has a URL, even one not loaded
        // yet.
        return (null != image) && ((2 == image.getState()) || !Helpers.isEmpty(image.getUrl()));
    }

    /**
     * Sets the loaded image as the avatar; gives up when the image fails to load (state 3).
     */
    private static class AvatarLoadListener implements GEventListener
    {
        public AvatarLoadListener(GUser user, AvatarImage image)
        {
            _user = user;
            _image = image;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object target)
        {
            if (7 != type)
            {
                return;
            }
            int state = _image.getState();
            if (2 == state)
            {
                _user.setAvatar(_image.getDrawable());
            }
            // Other states keep the listener attached for later events.
            if ((2 == state) || (3 == state))
            {
                _image.removeListener(Helpers.wrapThis(this));
            }
        }

        private GUser _user;
        private AvatarImage _image;
    }
}
