/*
 * Asks the server to remove the user from a group, then removes the group from the manager
 * whatever the reply. On an "ok" result the group first goes to state 6, otherwise to state 9.
 */
package com.briroto.android.lib;

class LeaveGroupEndpoint extends ApiRequest
{
    public LeaveGroupEndpoint(GBrirotoPrivate briroto, GGroupPrivate group)
    {
        _briroto = briroto;
        _group = group;
        _groupId = group.getId();
        _response = new EchoResponse();
        responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder output)
    {
        output.append("groups/");
        output.append(_groupId);
        output.append("/leave");

        return false;
    }

    @Override
    public boolean process()
    {
        if (_response.result.equals("ok"))
        {
            // The state is set before removal, so the group already carries its final state when
            // the manager removes it.
            _group.setState(6);

            GGroupManagerPrivate manager = (GGroupManagerPrivate)_briroto.getGroupManager();

            manager.removeGroup(_group);
        }
        else
        {
            _group.setState(9);

            GGroupManagerPrivate manager = (GGroupManagerPrivate)_briroto.getGroupManager();

            manager.removeGroup(_group);
        }
        // process returns true on both branches, since the failure case is handled here by
        // removing the group.
        return true;
    }

    @Override
    public void cancel()
    {
        _response = new EchoResponse();
        responseHandler = _response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GBrirotoPrivate _briroto;
    private GGroupPrivate _group;
    private String _groupId;
    private EchoResponse _response;
}
