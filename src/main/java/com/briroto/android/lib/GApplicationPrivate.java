/*
 * Writable, persistable form of an application entry. Install fields give a package, a scheme and
 * a URI. Launch fields give a mode, package, action, MIME type, class name, an int of flags, a URI
 * and a separate direct URI, plus a list of typed, named arguments.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPersistable;

/**
 * Catalogue entry of an application: how to detect, install and launch it.
 */
public interface GApplicationPrivate extends GApplication, GPersistable
{
    void setSubtype(String subtype);
    void setName(String name);
    void setIcon(GImage icon);

    String getInstallPackage();
    void setInstallPackage(String installPackage);
    String getInstallScheme();
    void setInstallScheme(String installScheme);
    String getInstallUri();
    void setInstallUri(String installUri);

    String getLaunchMode();
    void setLaunchMode(String launchMode);
    String getLaunchPackage();
    void setLaunchPackage(String launchPackage);
    String getLaunchAction();
    void setLaunchAction(String launchAction);
    String getLaunchMimeType();
    void setLaunchMimeType(String launchMimeType);
    String getLaunchClassName();
    void setLaunchClassName(String launchClassName);
    int getLaunchFlags();
    void setLaunchFlags(int launchFlags);
    String getLaunchUri();
    void setLaunchUri(String launchUri);
    String getLaunchUriDirect();
    void setLaunchUriDirect(String launchUriDirect);

    /**
     * Each argument is added on its own with a type code, name and value, and all of them are read
     * back together as GMethodArgument entries through getLaunchArguments.
     */
    void addLaunchArgument(int type, String name, String value);
    GArray<GMethodArgument> getLaunchArguments();
}
