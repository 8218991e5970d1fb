/*
 * Keeps the organization's agent list plus an id lookup, and turns agent operations into
 * asynchronous requests sent through the parent manager's request manager. Each request-sending
 * operation first checks the started flag. It then invokes a call object paired with a private
 * task class, and when the request ends that task calls back one of the protected handlers. A full
 * load replaces the list, while single-agent results are merged into it, and each replace or merge
 * updates the id index, registers a user per agent and raises a list-changed event on the shared
 * listener source. start() must run before any request, and stop() drops the list, source and
 * manager reference until start() runs again.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GUserManagerPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteEvents;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrganization;

class AgentManager implements GAgentManagerPrivate
{
    /**
     * _parentManager keeps the manager for the object's whole life so start() can restore
     * _enRouteManager after stop() nulls it; the list, index and event source are built here, so
     * listeners can be added before start().
     */
    public AgentManager(GEnRouteManager parent)
    {
        _enRouteManager = (GEnRouteManagerPrivate)parent;
        _parentManager = _enRouteManager;
        _commonSource = new CommonSource(StringLookup.str("AgentManager"), _enRouteManager.getHandler());
        _agents = new GVector<GAgent>();
        _agentsIndex = new GHashtable<Long, GAgent>();
    }

    /**
     * Records the organization and the started flag, restoring anything released by stop(). No
     * agents are loaded until refresh() is called.
     */
    @Override
    public boolean start(GOrganization org)
    {
        // The index is only cleared by stop(), never nulled, so unlike the other members it needs
        // no rebuilding here.
        _enRouteManager = _parentManager;
        if (_agents == null)
        {
            _agents = new GVector<GAgent>();
        }
        if (_commonSource == null)
        {
            // A source rebuilt here is new, so listeners added before stop() are not carried over.
            _commonSource = new CommonSource(StringLookup.str("AgentManager"), _enRouteManager.getHandler());
        }

        // Save away organization we are to operate against
        _organization = org;

        // Mark that we're started
        _started = true;
        return true;
    }

    /**
     * After this getAgents() returns null and findAgentById finds nothing until start() and a
     * fresh refresh() fill them again.
     */
    @Override
    public void stop()
    {
        _started = false;
        _agentsIndex.clear();
        _agents = null;
        _enRouteManager = null;

        _commonSource = null;
        _organization = null;
    }

    @Override
    public boolean isStarted()
    {
        return _started;
    }

    @Override
    public void refresh()
    {
        // Both checks are needed because start() accepts any organization, including null, and
        // loadAgents sends it in the list request.
        if (!isStarted() || _organization == null)
        {
            Helpers.log(3, Helpers.staticString("AgentManager refresh() failed: AgentManager not started"));
            return;
        }

        // Returns at once; the list arrives later through AgentListTask.complete, agentsLoaded and
        // replaceAgentList.
        loadAgents();
    }

    @Override
    public GArray<GAgent> getAgents()
    {
        // Returns the field itself, not a copy; a full load assigns a new vector, so a caller
        // holding an older reference does not see later loads, while single-agent merges change it
        // in place.
        return _agents;
    }

    @Override
    public void createAgent(String displayName, String username, String password)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager createAgent() failed: AgentManager not started"));
            return;
        }

        // Only the request is sent here; on success AgentCreateTask merges the new agent into the
        // list and raises AGENTS_AGENT_CREATED, on failure AGENTS_AGENT_CREATION_FAILED carries
        // the error text.
        _enRouteManager.getRequestManager().invokeCall(new AgentCreateCall(displayName, username, password, new AgentCreateTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentName(GAgent agent, String newName)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentName() failed: AgentManager not started"));
            return;
        }

        _enRouteManager.getRequestManager().invokeCall(new AgentUpdateNameCall(agent, newName, new AgentUpdateNameTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentPassword(GAgent agent, String newPassword)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentPassword() failed: AgentManager not started"));
            return;
        }

        // The password result is read from optionalParams rather than the result, and it only
        // raises an update event; the list is not merged.
        _enRouteManager.getRequestManager().invokeCall(new AgentUpdatePasswordCall(agent, newPassword, new AgentUpdatePasswordTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentAvatar(GAgent agent, GDrawable avatar)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentAvatar() failed: AgentManager not started"));
            return;
        }

        if ((agent == null) || (avatar == null))
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentAvatar() failed: agent or image is null"));
            return;
        }

        // Image better be ready to use
        GDrawablePrivate ndavatar = (GDrawablePrivate)avatar;
        // An image with no encoded buffer is compressed first; if compression fails the request is
        // dropped and no event of any kind is raised.
        if (ndavatar.getBuffer() == null && !ndavatar.compress())
        {
            return;
        }

        _enRouteManager.getRequestManager().invokeCall(new AgentUpdateAvatarCall(agent, avatar, new AgentUpdateAvatarTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentRoles(GAgent agent, GArray<String> roles)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentRoles() failed: AgentManager not started"));
            return;
        }

        // Roles and tags results come back as the call's result and are merged into the list
        // before the update event.
        _enRouteManager.getRequestManager().invokeCall(new AgentUpdateRolesCall(agent, roles, new AgentUpdateRolesTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentTags(GAgent agent, GArray<String> tags)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentTags() failed: AgentManager not started"));
            return;
        }

        _enRouteManager.getRequestManager().invokeCall(new AgentUpdateTagsCall(agent, tags, new AgentUpdateTagsTask(Helpers.wrapThis(this))));
    }

    @Override
    public void deleteAgent(GAgent agent)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager deleteAgent() failed: AgentManager not started"));
            return;
        }

        // Remove agent from us
        _agents.removeElement(agent);
        agentsChanged();

        _enRouteManager.getRequestManager().invokeCall(new AgentDeleteCall(agent, new AgentDeleteTask(Helpers.wrapThis(this))));
    }

    @Override
    public void submitAgentFeedback(GPrimitive feedback)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager submitAgentFeedback() failed: AgentManager not started"));
            return;
        }

        _enRouteManager.getRequestManager().invokeCall(new AgentFeedbackSubmissionCall(feedback, new AgentFeedbackSubmissionTask(Helpers.wrapThis(this))));
    }

    @Override
    public GAgent findAgentById(long agentId)
    {
        // Long.valueOf makes this call resolve to the private Long overload below; passing the
        // primitive would select this method again and recurse.
        return findAgentById(Long.valueOf(agentId));
    }

    @Override
    public boolean addListener(GListener listener)
    {
        return _commonSource.addListener(listener);
    }

    @Override
    public boolean removeListener(GListener listener)
    {
        return _commonSource.removeListener(listener);
    }

    @Override
    public GArray<GListener> getListeners()
    {
        return _commonSource.getListeners();
    }

    @Override
    public void eventsOccurred(GSource source, int eventType, int events, Object obj1, Object obj2)
    {
        // Every notification raised by this class goes through here into the common source, which
        // was built with the parent manager's handler.
        _commonSource.eventsOccurred(source, eventType, events, obj1, obj2);
    }

    // ---------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------

    private void loadAgents()
    {
        // The response is routed to AgentListTask, which hands the agent vector to agentsLoaded.
        _enRouteManager.getRequestManager().invokeCall(new AgentListCall(_organization, new AgentListTask(Helpers.wrapThis(this))));
    }

    /**
     * A fresh vector means agents missing from the response drop out of the list, while agents
     * already indexed keep their existing object, updated in place by merge, so references held
     * elsewhere still point at current data.
     */
    private void replaceAgentList(GArray<GAgent> agents)
    {
        // Merge in the new agent list
        GVector<GAgent> list = new GVector<GAgent>();
        mergeInAgents(list, agents, true);

        // Make list our canonical list
        _agents = list;

        // Update list
        agentListUpdated();
    }

    /**
     * Merges into the current list in place: known agents are only updated, unknown ones appended.
     * Example: list [A1, A2] and response [A2', A3] gives [A1, A2 merged with A2', A3].
     */
    private void mergeAgentList(GArray<GAgent> agents)
    {
        // Merge in the new agent list
        mergeInAgents(_agents, agents, false);

        // And update list
        agentListUpdated();
    }

    /**
     * An agent counts as known only if an earlier list change put its getId() in _agentsIndex.
     * With complete true the output gets every response agent in response order, with false only
     * unknown ones are added. A response naming the same unknown id twice adds it twice, since the
     * index is updated only afterwards.
     */
    private void mergeInAgents(GVector<GAgent> list, GArray<GAgent> agents, boolean complete)
    {
        // Merge in the new agent list
        for (GAgent iter : agents)
        {
            // See if we're updating an existing agent
            GAgentPrivate agent = (GAgentPrivate)_agentsIndex.get(iter.getId());
            if (agent != null)
            {
                // Replace with new agent content
                agent.merge(iter);

                // If doing a complete replace, add to canonical merged agent list
                if (complete)
                {
                    list.addElement(agent);
                }
            }
            else
            {
                // New agent
                list.addElement(iter);
            }
        }
    }

    /**
     * The order matters: the index and user registration are done first, so listeners reacting to
     * the list-changed event sent last can already find new agents by id.
     */
    private void agentListUpdated()
    {
        // Update agents canonical index
        updateAgentsIndex(_agents);

        // Register users for all agents in the canonical agent list
        registerAgentUsers(_agents);

        // Notify the app that something has changed
        agentsChanged();
    }

    /**
     * Only adds or overwrites entries, so ids dropped by a later full load stay in the map and
     * findAgentById can still return them.
     */
    private void updateAgentsIndex(GArray<GAgent> agents)
    {
        int size = agents.length();
        for (int ii=0; ii<size; ++ii)
        {
            GAgent agent = agents.at(ii);
            _agentsIndex.put(agent.getId(), agent);
        }
    }

    /**
     * Runs for every listed agent on each list change. It makes sure a user exists under the
     * agent's Briroto username, refreshes it, and gives its avatar the shared image cache.
     */
    private void registerAgentUsers(GArray<GAgent> agents)
    {
        GBrirotoPrivate briroto = (GBrirotoPrivate)_enRouteManager.getBriroto();
        GUserManagerPrivate userMgr = (GUserManagerPrivate)briroto.getUserManager();

        String id;
        GUserPrivate user;
        int size = agents.length();
        for (int ii=0; ii<size; ++ii)
        {
            // The Briroto username is used as the user id, so agents sharing a username share one
            // user.
            id = agents.at(ii).getBrirotoUsername();
            user = (GUserPrivate)userMgr.findUserByUserId(id);
            if (user == null)
            {
                // A missing user is created with just this id and added to the user manager before
                // the refresh below.
                user = LibFactory.createUser();
                user.setId(id);
                userMgr.addUser(user);
            }

            userMgr.refreshUser(user);

            GImagePrivate avatar = (GImagePrivate)user.getAvatar();
            avatar.attachCache(briroto.getImageCache());
        }
    }

    // ---------------------------------------------------------------------
    // Protected interface
    // ---------------------------------------------------------------------

    protected void agentsLoaded(GVector<GAgent> agents)
    {
        // A successful full load replaces the list; a failed load leaves the old list unchanged
        // and raises no event.
        replaceAgentList(agents);
    }

    protected void agentsFailedToLoad(String error)
    {

    }

    protected void newAgentCreated(GAgent agent)
    {
        // Wrapping the single agent sends it down the same merge path as a list, so it is indexed
        // and AGENTS_AGENT_LIST_CHANGED is raised before AGENTS_AGENT_CREATED.
        GVector<GAgent> agents = new GVector<GAgent>();
        agents.addElement(agent);
        mergeAgentList(agents);

        agentCreated(agent);
    }

    protected void newAgentFailedToCreate(String error)
    {
        agentFailedToCreate(error);
    }

    protected void agentNameUpdated(GAgent agent)
    {
        GVector<GAgent> agents = new GVector<GAgent>();
        agents.addElement(agent);
        mergeAgentList(agents);

        agentUpdated(agent);
    }

    protected void agentNameUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }

    /**
     * Unlike name, roles and tags, password and avatar results only raise AGENTS_AGENT_UPDATED;
     * the stored agent is not merged.
     */
    protected void agentPasswordUpdated(GAgent agent)
    {
        agentUpdated(agent);
    }

    protected void agentPasswordUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }

    protected void agentAvatarUpdated(GAgent agent)
    {
        agentUpdated(agent);
    }

    protected void agentAvatarUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }

    protected void agentRolesUpdated(GAgent agent)
    {
        GVector<GAgent> agents = new GVector<GAgent>();
        agents.addElement(agent);
        mergeAgentList(agents);

        agentUpdated(agent);
    }

    protected void agentRolesUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }

    protected void agentTagsUpdated(GAgent agent)
    {
        GVector<GAgent> agents = new GVector<GAgent>();
        agents.addElement(agent);
        mergeAgentList(agents);

        agentUpdated(agent);
    }

    protected void agentTagsUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }

    protected void agentDeleted(GAgent agent)
    {
        // The list was already changed in deleteAgent, so this only repeats the list-changed event
        // once the server confirms.
        agentsChanged();
    }

    protected void agentDeleteFailed(String error)
    {

    }

    protected void agentUpdated(GAgent agent)
    {
        spreadAgentUpdated(agent);

        // Besides the general update event, an agent whose id matches the parent's self agent is
        // also passed to selfAgentUpdated.
        if (_enRouteManager.getSelfAgent().getId() == agent.getId())
        {
            _enRouteManager.selfAgentUpdated(agent);
        }
    }

    protected void agentFeedbackSubmitted()
    {

    }

    protected void agentFeedbackSubmissionFailed(String error)
    {

    }

    // ---------------------------------------------------------------------
    // Event notifications
    // ---------------------------------------------------------------------

    public void agentsChanged()
    {
        // List changes carry no objects, so listeners must call getAgents() to see the new list.
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_AGENTS, EnRouteEvents.AGENTS_AGENT_LIST_CHANGED, null, null);
    }

    public void agentCreated(GAgent agent)
    {
        // Success events pass the agent as the first object, failure events pass the error text
        // there instead.
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_AGENTS, EnRouteEvents.AGENTS_AGENT_CREATED, agent, null);
    }

    public void agentFailedToCreate(String error)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_AGENTS, EnRouteEvents.AGENTS_AGENT_CREATION_FAILED, error, null);
    }

    public void spreadAgentUpdated(GAgent agent)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_AGENTS, EnRouteEvents.AGENTS_AGENT_UPDATED, agent, null);
    }

    public void agentFailedToUpdate(String error)
    {
        eventsOccurred(Helpers.wrapThis(this), EnRouteEvents.LISTENER_AGENTS, EnRouteEvents.AGENTS_AGENT_UPDATE_FAILED, error, null);
    }

    // ---------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------

    private GAgent findAgentById(Long agentId)
    {
        return _agentsIndex.get(agentId);
    }

    // ---------------------------------------------------------------------
    // Helper classes
    // ---------------------------------------------------------------------

    private class AgentListTask extends ApiCall.ApiListenerBase
    {
        /**
         * Each task copies the manager's current _enRouteManager into the inherited field when the
         * request is made, and forwards complete and failed to the matching AgentManager handler.
         */
        public AgentListTask(AgentManager parent)
        {
            _enRouteManager = parent._enRouteManager;
            _agentManager = parent;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void complete(Object agent, Object optionalParams)
        {
            // The list call's result is cast directly to a vector of agents, so the call must
            // deliver that type rather than the raw body.
            _agentManager.agentsLoaded((GVector<GAgent>)agent);
        }

        @Override
        public void failed(String error)
        {
            _agentManager.agentsFailedToLoad(error);
        }

        private AgentManager _agentManager;
    }

    private class AgentCreateTask extends ApiCall.ApiListenerBase
    {
        public AgentCreateTask(AgentManager parent)
        {
            _enRouteManager = parent._enRouteManager;
            _agentManager = parent;
        }

        @Override
        public void complete(Object agent, Object optionalParams)
        {
            _agentManager.newAgentCreated((GAgent)agent);
        }

        @Override
        public void failed(String error)
        {
            _agentManager.newAgentFailedToCreate(error);
        }

        private AgentManager _agentManager;
    }

    private class AgentUpdateNameTask extends ApiCall.ApiListenerBase
    {
        public AgentUpdateNameTask(AgentManager parent)
        {
            _enRouteManager = parent._enRouteManager;
            _agentManager = parent;
        }

        @Override
        public void complete(Object agent, Object optionalParams)
        {
            _agentManager.agentNameUpdated((GAgent)agent);
        }

        @Override
        public void failed(String error)
        {
            _agentManager.agentNameUpdateFailed(error);
        }

        private AgentManager _agentManager;
    }

    private class AgentUpdatePasswordTask extends ApiCall.ApiListenerBase
    {
        public AgentUpdatePasswordTask(AgentManager parent)
        {
            _enRouteManager = parent._enRouteManager;
            _agentManager = parent;
        }

        @Override
        public void complete(Object agent, Object optionalParams)
        {
            // This call reports the agent in optionalParams, not in the result argument.
            _agentManager.agentPasswordUpdated((GAgent)optionalParams);
        }

        @Override
        public void failed(String error)
        {
            _agentManager.agentPasswordUpdateFailed(error);
        }

        private AgentManager _agentManager;
    }

    private class AgentUpdateAvatarTask extends ApiCall.ApiListenerBase
    {
        public AgentUpdateAvatarTask(AgentManager parent)
        {
            _enRouteManager = parent._enRouteManager;
            _agentManager = parent;
        }

        @Override
        public void complete(Object agent, Object optionalParams)
        {
            // As with the password task, the agent is taken from optionalParams.
            _agentManager.agentAvatarUpdated((GAgent)optionalParams);
        }

        @Override
        public void failed(String error)
        {
            _agentManager.agentAvatarUpdateFailed(error);
        }

        private AgentManager _agentManager;
    }

    private class AgentUpdateRolesTask extends ApiCall.ApiListenerBase
    {
        public AgentUpdateRolesTask(AgentManager parent)
        {
            _enRouteManager = parent._enRouteManager;
            _agentManager = parent;
        }

        @Override
        public void complete(Object agent, Object optionalParams)
        {
            _agentManager.agentRolesUpdated((GAgent)agent);
        }

        @Override
        public void failed(String error)
        {
            _agentManager.agentRolesUpdateFailed(error);
        }

        private AgentManager _agentManager;
    }

    private class AgentUpdateTagsTask extends ApiCall.ApiListenerBase
    {
        public AgentUpdateTagsTask(AgentManager parent)
        {
            _enRouteManager = parent._enRouteManager;
            _agentManager = parent;
        }

        @Override
        public void complete(Object agent, Object optionalParams)
        {
            _agentManager.agentTagsUpdated((GAgent)agent);
        }

        @Override
        public void failed(String error)
        {
            _agentManager.agentTagsUpdateFailed(error);
        }

        private AgentManager _agentManager;
    }

    private class AgentDeleteTask extends ApiCall.ApiListenerBase
    {
        public AgentDeleteTask(AgentManager parent)
        {
            _enRouteManager = parent._enRouteManager;
            _agentManager = parent;
        }

        @Override
        public void complete(Object agent, Object optionalParams)
        {
            _agentManager.agentDeleted((GAgent)agent);
        }

        @Override
        public void failed(String error)
        {
            _agentManager.agentDeleteFailed(error);
        }

        private AgentManager _agentManager;
    }

    private class AgentFeedbackSubmissionTask extends ApiCall.ApiListenerBase
    {
        public AgentFeedbackSubmissionTask(AgentManager parent)
        {
            _enRouteManager = parent._enRouteManager;
            _agentManager = parent;
        }

        @Override
        public void complete(Object session, Object optionalParams)
        {
            _agentManager.agentFeedbackSubmitted();
        }

        @Override
        public void failed(String error)
        {
            _agentManager.agentFeedbackSubmissionFailed(error);
        }

        private AgentManager _agentManager;
    }

    // ---------------------------------------------------------------------
    // Internal members
    // ---------------------------------------------------------------------

    private GEnRouteManagerPrivate _enRouteManager;
    /**
     * Set once in the constructor and never cleared, unlike _enRouteManager, which stop() nulls
     * and start() restores from this.
     */
    private final GEnRouteManagerPrivate _parentManager;
    private boolean _started;
    private GSource _commonSource;

    /**
     * Ordered list returned by getAgents(); replaced on each full load and null after stop().
     */
    private GVector<GAgent> _agents;
    /**
     * Maps agent id to the stored agent object, used to match returned agents to existing ones and
     * to serve findAgentById.
     */
    private GHashtable<Long, GAgent> _agentsIndex;
    private GOrganization _organization;
}
