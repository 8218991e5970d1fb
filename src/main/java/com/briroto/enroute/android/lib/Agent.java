/*
 * Holds one agent's fields, filled either from a server primitive or by copying another GAgent
 * through merge. The constructor reads each field by key and turns the roles and tags arrays into
 * string vectors. Apart from merge, setBrirotoAvatarUrl is the only way to change a field after
 * construction.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GAgent;

/**
 * An agent as the server describes it.
 */
class Agent implements GAgentPrivate {
    public Agent(GPrimitive agent) {
        _id = agent.getLong(StringLookup.str("_id"));
        _name = agent.getString(StringLookup.str("name"));
        _email = agent.getString(StringLookup.str("email"));
        _brirotoUsername = agent.getString(StringLookup.str("briroto_username"));
        _brirotoPassword = agent.getString(StringLookup.str("briroto_password"));
        _brirotoDeviceId = agent.getString(StringLookup.str("briroto_device_id"));
        _brirotoAvatarUrl = agent.getString(StringLookup.str("briroto_avatar_url"));
        _roles = strings(agent.get(StringLookup.str("roles")));
        _tags = strings(agent.get(StringLookup.str("tags")));
    }

    /**
     * Input that is missing or not an array gives an empty vector, so agents built by the
     * constructor never have null roles or tags. For an array holding "admin" and "driver", the
     * result holds those two strings in that order.
     */
    private static GVector<String> strings(GPrimitive array) {
        GVector<String> list = new GVector<String>();
        if (array != null && array.isArray()) {
            for (GPrimitive item : array.getArray()) {
                list.addElement(item.getString());
            }
        }
        return list;
    }

    /**
     * Overwrites every field from the other agent, id included. Roles and tags become that agent's
     * own arrays, shared rather than copied, and they are null if its getters return null.
     */
    @Override
    public void merge(GAgent agent) {
        _id = agent.getId();
        _name = agent.getName();
        _email = agent.getEmail();
        _brirotoUsername = agent.getBrirotoUsername();
        _brirotoPassword = agent.getBrirotoPassword();
        _brirotoDeviceId = agent.getBrirotoDeviceId();
        _brirotoAvatarUrl = agent.getBrirotoAvatarUrl();
        _roles = agent.getRoles();
        _tags = agent.getTags();
    }

    /**
     * Changes only the avatar URL and leaves every other field as it was.
     */
    @Override
    public void setBrirotoAvatarUrl(String url) {
        _brirotoAvatarUrl = url;
    }

    @Override
    public long getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getEmail() {
        return _email;
    }

    @Override
    public String getBrirotoUsername() {
        return _brirotoUsername;
    }

    @Override
    public String getBrirotoPassword() {
        return _brirotoPassword;
    }

    @Override
    public String getBrirotoDeviceId() {
        return _brirotoDeviceId;
    }

    @Override
    public String getBrirotoAvatarUrl() {
        return _brirotoAvatarUrl;
    }

    @Override
    public GArray<String> getRoles() {
        return _roles;
    }

    @Override
    public GArray<String> getTags() {
        return _tags;
    }

    /**
     * Plain mutable fields, written only by the constructor, merge and setBrirotoAvatarUrl.
     */
    private long _id;
    private String _name;
    private String _email;
    private String _brirotoUsername;
    private String _brirotoPassword;
    private String _brirotoDeviceId;
    private String _brirotoAvatarUrl;
    private GArray<String> _roles;
    private GArray<String> _tags;
}
