/*
 * Builds an organization from a server primitive. The constructor reads the scalar fields
 * directly, turns each moderators entry's address into an invite, and builds the base place from
 * lat, lng and name. It wraps the global and config sections in GlobalConfig and OrgConfig. After
 * construction only the configuration can change, through setConfig. All other values are fixed.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GGlobalConfig;
import com.briroto.enroute.android.api.GOrgConfig;

/**
 * @hidden
 */
@SuppressWarnings("JavadocReference")
class Organization implements GOrganizationPrivate
{
    /*
     * Public interface.
     */

    public Organization(GPrimitive org)
    {
        // The org primitive must be non-null, since it is dereferenced at once. The same object is
        // kept for asPrimitive.
        _primitive = org;
        _id = org.getLong(StringLookup.str("_id"));
        _name = org.getString(StringLookup.str("name"));
        _adminEmail = org.getString(StringLookup.str("admin_email"));
        _brirotoApiServer = org.getString(StringLookup.str("briroto_api_server"));
        _brirotoApiKey = org.getString(StringLookup.str("briroto_api_key"));

        // Process moderators list.
        _moderators = new GVector<GInvite>();
        GPrimitive mods = org.get(StringLookup.str("moderators"));
        if (mods != null)
        {
            for (GPrimitive mod : mods.getArray())
            {
                String address = mod.getString(StringLookup.str("address"));
                // Each invite is built from the address alone, with 0 and null for the other
                // arguments. When createInvite returns null the entry is dropped, so the list can
                // hold fewer invites than the array.
                GInvite invite = BrirotoFactory.createInvite(0, null, address);
                if (invite != null)
                    _moderators.addElement(invite);
            }
        }

        // Process base location.
        GPrimitive baseLoc = org.get(StringLookup.str("base_location"));
        // Without a base_location section, _baseLocation stays null and getBaseLocation returns
        // null.
        if (baseLoc != null)
        {
            _baseLocation = BrirotoFactory.createPlace(baseLoc.getDouble(StringLookup.str("lat")),
                    baseLoc.getDouble(StringLookup.str("lng")),
                    baseLoc.getString(StringLookup.str("name")));
        }

        // Process configuration(s), if exists.
        _globalConfig = new GlobalConfig(org.get(StringLookup.str("global")));
        // OrgConfig handles a missing config section by keeping all its defaults, so getConfig
        // always has an object after construction.
        _orgConfig = new OrgConfig(org.get(StringLookup.str("config")));
    }

    /*
     * GOrganization interface.
     */

    @Override
    public GPrimitive asPrimitive()
    {
        return _primitive;
    }

    @Override
    public long getId()
    {
        return _id;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getAdminEmail()
    {
        return _adminEmail;
    }

    @Override
    public String getBrirotoApiServer()
    {
        return _brirotoApiServer;
    }

    @Override
    public String getBrirotoApiKey()
    {
        return _brirotoApiKey;
    }

    @Override
    public GArray<GInvite> getModerators()
    {
        // Empty rather than null when the moderators section is absent.
        return _moderators;
    }

    @Override
    public GPlace getBaseLocation()
    {
        return _baseLocation;
    }

    @Override
    public GGlobalConfig getGlobalConfig()
    {
        return _globalConfig;
    }

    @Override
    public GOrgConfig getConfig()
    {
        return _orgConfig;
    }

    /**
     * Replaces only the parsed configuration. asPrimitive still returns the original primitive,
     * whose config section may no longer match.
     */
    @Override
    public void setConfig(GOrgConfig config)
    {
        _orgConfig = config;
    }

    private GPrimitive _primitive;
    private long _id;
    private String _name;
    private String _adminEmail;
    private String _brirotoApiServer;
    private String _brirotoApiKey;
    private GVector<GInvite> _moderators;
    private GPlace _baseLocation;
    private GGlobalConfig _globalConfig;
    private GOrgConfig _orgConfig;
}
