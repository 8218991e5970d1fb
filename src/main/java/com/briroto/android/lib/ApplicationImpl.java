/*
 * Mutable record describing one launchable application, filled in through its setters by
 * ApplicationFactory and read by ApplicationsManagerImpl. Its install fields feed the installed
 * check and the install intent. Its launch fields (action, package, class, MIME type, flags, URIs
 * and typed arguments) feed the intents built when an invite is sent. Its subtype doubles as the
 * id used to match invites to entries.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class ApplicationImpl implements GApplicationPrivate
{
    /**
     * Flags start at 0 and the argument list starts empty rather than null, so buildActivityIntent
     * can always read both; every string field stays null until set.
     */
    public ApplicationImpl()
    {
        _launchFlags = 0;
        _launchArguments = new GVector<GMethodArgument>();
    }

    /**
     * The invite carries this entry's subtype, which findApplication later matches against getId
     * when the invite is sent.
     */
    public GInvite createInvite()
    {
        // 11 is the application invite type
        return BrirotoFactory.createInvite(11, _subtype, _name, null);
    }

    /**
     * True only when a direct launch URI is set; buildUriIntent uses that URI, with %PERSON_ID%
     * replaced, when the invite names a person.
     */
    public boolean canAddressPerson()
    {
        return !Helpers.isEmpty(_launchUriDirect);
    }

    /**
     * The subtype is the id; findApplication compares invite subtypes against it with equals.
     */
    public String getId()
    {
        return _subtype;
    }

    public String getName()
    {
        return _name;
    }

    public GImage getIcon()
    {
        return _icon;
    }

    public void setSubtype(String subtype)
    {
        _subtype = subtype;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setIcon(GImage icon)
    {
        _icon = icon;
    }

    public String getInstallPackage()
    {
        return _installPackage;
    }

    public void setInstallPackage(String installPackage)
    {
        _installPackage = installPackage;
    }

    public void setInstallScheme(String installScheme)
    {
        _installScheme = installScheme;
    }

    public String getInstallScheme()
    {
        return _installScheme;
    }

    public void setInstallUri(String installUri)
    {
        _installUri = installUri;
    }

    public String getInstallUri()
    {
        return _installUri;
    }

    /**
     * send compares this value against "activity", "broadcast", "uri" and "none" by calling equals
     * on it, so it must be set before an invite for this entry is sent.
     */
    public void setLaunchMode(String launchMode)
    {
        _launchMode = launchMode;
    }

    public String getLaunchMode()
    {
        return _launchMode;
    }

    public void setLaunchPackage(String launchPackage)
    {
        _launchPackage = launchPackage;
    }

    public String getLaunchPackage()
    {
        return _launchPackage;
    }

    public void setLaunchAction(String launchAction)
    {
        _launchAction = launchAction;
    }

    public String getLaunchAction()
    {
        return _launchAction;
    }

    public void setLaunchMimeType(String launchMimeType)
    {
        _launchMimeType = launchMimeType;
    }

    public String getLaunchMimeType()
    {
        return _launchMimeType;
    }

    public void setLaunchClassName(String launchClassName)
    {
        _launchClassName = launchClassName;
    }

    public String getLaunchClassName()
    {
        return _launchClassName;
    }

    public void setLaunchFlags(int launchFlags)
    {
        _launchFlags = launchFlags;
    }

    public int getLaunchFlags()
    {
        return _launchFlags;
    }

    public void setLaunchUri(String launchUri)
    {
        _launchUri = launchUri;
    }

    public String getLaunchUri()
    {
        return _launchUri;
    }

    public void setLaunchUriDirect(String launchUriDirect)
    {
        _launchUriDirect = launchUriDirect;
    }

    public String getLaunchUriDirect()
    {
        return _launchUriDirect;
    }

    /**
     * Arguments keep insertion order and duplicates are kept. buildActivityIntent turns each one
     * into an intent extra by its type code: 1 string, 2 int, 3 long, 4 float, 5 double, 6
     * boolean.
     */
    public void addLaunchArgument(int type, String name, String value)
    {
        MethodArgumentImpl argument = new MethodArgumentImpl(type, name, value);
        _launchArguments.addElement(argument);
    }

    /**
     * Returns the stored vector itself, so later addLaunchArgument calls show up in arrays already
     * handed out.
     */
    public GArray<GMethodArgument> getLaunchArguments()
    {
        return _launchArguments;
    }

    public void decode(GPrimitive primitive)
    {
    }

    public void encode(GPrimitive primitive, int flags)
    {
    }

    public boolean isEqual(GCommon obj)
    {
        return false;
    }

    private GImage _icon;
    private String _name;
    private String _subtype;
    private String _installPackage;
    private String _installScheme;
    private String _installUri;
    private String _launchMode;
    private String _launchPackage;
    private String _launchAction;
    private String _launchMimeType;
    private String _launchClassName;
    private int _launchFlags;
    private String _launchUri;
    private String _launchUriDirect;
    private GVector<GMethodArgument> _launchArguments;
}
