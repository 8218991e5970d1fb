/*
 * Holds an application's id, name and icon, and moves them to and from a primitive keyed id, name
 * and icon. The icon is an AvatarImage, of which only the URL is used here.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * The application that owns a ticket, from the ticket's "app" property: id, name and icon url.
 */
class AppProfileImpl implements GAppProfile
{
    public AppProfileImpl()
    {
        // The icon always exists, so getUrl and setUrl never hit null.
        _icon = new AvatarImage();
    }

    public AppProfileImpl(String id, String name, String icon)
    {
        _id = id;
        _name = name;
        _icon = new AvatarImage(icon, null);
    }

    @Override
    public GImage getIcon()
    {
        return _icon;
    }

    @Override
    public boolean isEqual(GCommon other)
    {
        // Equality needs an AppProfileImpl with matching id, name and icon URL. The icon's
        // drawable and load state are ignored.
        if (!(other instanceof AppProfileImpl))
        {
            return false;
        }
        AppProfileImpl profile = (AppProfileImpl)other;
        return Helpers.safeEquals(_id, profile._id)
               && Helpers.safeEquals(_name, profile._name)
               && Helpers.safeEquals(_icon.getUrl(), profile._icon.getUrl());
    }

    @Override
    public void encode(GPrimitive primitive, int opts)
    {
        // Empty or null fields are left out rather than written as empty strings, so an empty
        // profile encodes nothing.
        if (!Helpers.isEmpty(_id))
        {
            primitive.put(Helpers.staticString("id"), _id);
        }
        if (!Helpers.isEmpty(_name))
        {
            primitive.put(Helpers.staticString("name"), _name);
        }
        String url = _icon.getUrl();
        if (!Helpers.isEmpty(url))
        {
            primitive.put(Helpers.staticString("icon"), url);
        }
    }

    @Override
    public void decode(GPrimitive primitive)
    {
        // Every field is overwritten, so a key missing from the primitive replaces the old value
        // with whatever getString returns for it.
        _id = primitive.getString(Helpers.staticString("id"));
        _name = primitive.getString(Helpers.staticString("name"));
        _icon.setUrl(primitive.getString(Helpers.staticString("icon")));
    }

    private String _id;
    private String _name;
    private GImagePrivate _icon;
}
