/*
 * Builds the fixed catalogue of launchable applications for the current platform.
 * createApplications reads Platform.getOsName and fills a new vector with hand-set entries for
 * "ios" or "android", and returns it empty for any other name. Each entry is an ApplicationImpl.
 * Its subtype later serves as its id, its launch mode selects how ApplicationsManagerImpl.send
 * dispatches an invite, and its icon is tied to the given instance's image cache.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Platform;

class ApplicationFactory implements GCommon
{
    public static final int FLAG_ACTIVITY_NEW_TASK = 0x10000000;

    public static GVector<GApplication> createApplications(GBrirotoPrivate briroto)
    {
        // A new vector is made on each call, so each caller owns its catalogue; an unrecognised
        // platform name yields it with zero entries.
        GVector<GApplication> applications = new GVector<GApplication>();
        String osName = Platform.getOsName();
        if (osName.equals("ios"))
        {
            addIosApplications(briroto, applications);
        }
        else if (osName.equals("android"))
        {
            addAndroidApplications(briroto, applications);
        }
        return applications;
    }

    /**
     * Adds two entries in this order. The first has launch mode "none", which send treats as
     * success without launching anything. The second has mode "uri", a launch URI carrying the
     * %TEXT% token, and an install scheme that isInstalled probes.
     */
    private static void addIosApplications(GBrirotoPrivate briroto, GVector<GApplication> applications)
    {
        // iMessage
        GApplicationPrivate imessage = new ApplicationImpl();
        imessage.setSubtype(str("messagext"));
        imessage.setName(str("iMessage App Extension"));
        imessage.setIcon(createIcon(briroto, str("http://cdn.vendor.example/icons/imessage.png")));
        // No install package or install URI is set, so canInstall reports false for this entry.
        imessage.setInstallScheme(null);
        imessage.setInstallUri(null);
        imessage.setLaunchMode(str("none"));
        imessage.setLaunchUri(null);
        applications.addElement(imessage);

        // WhatsApp
        GApplicationPrivate whatsapp = new ApplicationImpl();
        whatsapp.setSubtype(str("whatsapp"));
        whatsapp.setName(str("WhatsApp Messenger"));
        whatsapp.setIcon(createIcon(briroto, str("https://www.whatsappbrand.com/apple-icon-180x180.png")));
        whatsapp.setInstallScheme(str("whatsapp:"));
        whatsapp.setInstallUri(null);
        whatsapp.setLaunchMode(str("uri"));
        whatsapp.setLaunchUri(str("whatsapp://send?text=%TEXT%"));
        applications.addElement(whatsapp);
    }

    /**
     * Adds only the mode "none" entry, so on this platform each catalogued application is reported
     * as sent without any intent being started.
     */
    private static void addAndroidApplications(GBrirotoPrivate briroto, GVector<GApplication> applications)
    {
        // iMessage
        GApplicationPrivate imessage = new ApplicationImpl();
        imessage.setSubtype(str("messagext"));
        imessage.setName(str("iMessage App Extension"));
        imessage.setIcon(createIcon(briroto, str("http://cdn.vendor.example/icons/imessage.png")));
        imessage.setInstallScheme(null);
        imessage.setInstallUri(null);
        imessage.setLaunchMode(str("none"));
        imessage.setLaunchUri(null);
        applications.addElement(imessage);
    }

    /**
     * The icon is bound to the image cache of the given instance, so briroto must be non-null.
     */
    public static GImage createIcon(GBrirotoPrivate briroto, String uri)
    {
        GImagePrivate icon = new AvatarImage(uri, null);
        icon.attachCache(briroto.getImageCache());
        return icon;
    }

    /**
     * Returns its argument unchanged; every literal above passes through it.
     */
    public static String str(String value)
    {
        return value;
    }
}
