/*
 * Fetches one group from the groups/ path and reconciles the local group with the reply. The
 * constructor installs a GroupFetchParser as responseHandler and keeps it to read after parsing.
 * On an "ok" result, process() hands the parsed data to applyGroupResponse; otherwise it sets the
 * group's state, removes it from the group manager and fires event 10. cancel() installs a fresh
 * parser.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class GroupSyncRequest extends ApiRequest {
    private GBrirotoPrivate _briroto;
    private String groupId;
    private GroupFetchParser response;
    private GGroupPrivate group;

    public GroupSyncRequest(GBrirotoPrivate briroto, GGroupPrivate group) {
        this._briroto = briroto;
        this.group = group;
        // The id is read once here and URL-encoded into the path by url().
        this.groupId = this.group.getId();
        this.response = new GroupFetchParser();
        this.responseHandler = response;
    }

    @Override
    public boolean url(StringBuilder method) {
        method.append("groups/");
        method.append(Helpers.urlEncode(this.groupId));

        return false;
    }

    @Override
    public boolean process() {
        if (this.response.result.equals("ok")) {
            GroupSyncRequest.applyGroupResponse(this._briroto, this.group, this.response);
            return true;
        }

        // The server did not return the group, so mark it as gone
        this.group.setState(1);

        // Remove group from groupManager
        ((GGroupManagerPrivate)_briroto.getGroupManager()).removeGroup(this.group);

        this.group.eventsOccurred(this._briroto, 10, 1, group);
        return false;
    }

    @Override
    public void cancel() {
        this.response = new GroupFetchParser();
        this.responseHandler = this.response;
    }

    ///////////////
    // INTERNALS //
    ///////////////

    public static void applyGroupResponse(GBrirotoPrivate briroto, GGroupPrivate group, GroupFetchParser response) {
        // Nothing to apply to a group that is no longer attached
        if (null == group.getBriroto()) {
            return;
        }

        int groupUpdateFlags = 0;
        // Checked before setState(4) below, which would otherwise hide the earlier state 2.
        if (2 == group.getState()) {
            groupUpdateFlags |= 256;
        }

        // Update eventsNext
        group.setEventsNext(response.eventsNext + 1);

        // Update name of the group
        if (!Helpers.isEmpty(response._name)) {
            group.setName(response._name);
            groupUpdateFlags |= 0x80000;
        }

        // Update member list
        group.mergeMembers(response.members);

        group.setState(4);

        // No event fires when neither flag applies, e.g. a group not in state 2 whose reply has an
        // empty name.
        if (0 != groupUpdateFlags) {
            group.eventsOccurred(briroto, 10, groupUpdateFlags, group);
        }
    }
}
