/*
 * Keeps the instance's request traffic together in one place: authentication state, a queue of
 * waiting requests, a queue of separate requests and a queue of locations. A single delayed post
 * task drives the flow: doPost moves the queues into endpoint chains on the job queue and then
 * reschedules itself. Account manager callbacks move the authentication state forward, and chain
 * listeners report back through postFinished, which puts failed locations back in the queue and
 * fires the remembered events. start must run before anything else, and each public entry point
 * returns early once stop has cleared the instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * Sends the instance's requests once the account is authenticated. Requests that a user waits
 * for go out at once; the others wait for the next post, which also uploads the shared locations
 * and polls the tracked users and groups. While posting is wanted, a post runs every get rate
 * (high post rate) or every post rate period. Authentication fires type 1 events 1 (account
 * created), 2 (failed, with the GServerError) and 4 (authenticated); events remembered during a
 * post are fired together as one type 1 event once it completes.
 */
class ServerPostImpl implements GServerPost, GAccountListener
{
    public ServerPostImpl()
    {
        // State 1 is set here so getAuthState answers before start has run.
        _authState = 1;
        _pending = new GVector<GApiEndpoint>();
        _separate = new GVector<GApiEndpoint>();
        _locations = new GLinkedList<GLocation>();
    }

    @Override
    public void start(GBrirotoPrivate briroto, GPrimitive account)
    {
        _briroto = briroto;
        _config = briroto.getConfigPrivate();
        _handler = briroto.getHandler();
        _baseUrl = briroto.getBaseUrl();
        _account = account;
        // The user agent is built once per start from the instance and the platform values.
        _userAgent = buildUserAgent(briroto);
        _accessToken = _config.getAccessToken();
        // The state starts at 1 even when a token is stored; the stored token is picked up later
        // by authenticate().
        _authState = 1;
        _events = 0;
        _uploading = 0;
        _paused = false;

        _accountManager = new AccountManagerImpl();
        // Account callbacks come back through the GAccountListener methods below, and each of them
        // checks _briroto first.
        _accountManager.setAccountListener(Helpers.<GAccountListener>wrapThis(this));
        _accountManager.start(briroto);
    }

    /**
     * Requests still waiting are cancelled; requests already sent finish on their own.
     */
    @Override
    public void stop()
    {
        // A second stop, or a stop without a start, does nothing.
        if (null == _briroto)
        {
            return;
        }
        // The timer is cancelled first so that no post task can run against the half-torn-down
        // state.
        cancelPostTask();
        _accountManager.stop();
        _accountManager = null;
        for (int i = 0, count = _pending.size(); i < count; ++i)
        {
            _pending.elementAt(i).cancel();
        }
        _pending.removeAllElements();
        for (int i = 0, count = _separate.size(); i < count; ++i)
        {
            _separate.elementAt(i).cancel();
        }
        _separate.removeAllElements();
        _locations.clear();
        _authState = 1;
        // Cleared last: every callback and entry point checks this field, so late answers from the
        // account manager or from chains are ignored from here on.
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        _active = active;
        // Changing activity can change the post rate, and resetting the timer applies the new
        // interval to the current wait.
        resetPostTimer();
    }

    /**
     * While paused nothing is sent; requests keep collecting and go out when unpaused.
     */
    @Override
    public void setPaused(boolean paused)
    {
        // Repeating the same value is ignored, so unpausing twice does not post twice.
        if (_paused == paused)
        {
            return;
        }
        _paused = paused;
        if (!_paused)
        {
            // doPost also starts authentication if it is needed, so waiting requests go out as
            // soon as that succeeds.
            doPost();
        }
    }

    /*
     * Authentication
     */

    /**
     * A stored token that is still valid is used as it is. Otherwise the stored account logs in,
     * and without one an account is created first.
     */
    @Override
    public void authenticate()
    {
        // State 2 means a create or login is already under way, so this returns rather than
        // starting a second one.
        if ((null == _briroto) || (2 == _authState))
        {
            return;
        }

        String token = _config.getAccessToken();
        if (null != token)
        {
            // When the state is already 3, the token is in use and nothing is redone; otherwise
            // authenticated() adopts the token and posts.
            if (3 != _authState)
            {
                authenticated(token);
            }
            return;
        }

        _accessToken = null;
        _authState = 2;
        // The account is read fresh from the config each time, so an account saved since start is
        // used.
        _account = _config.getCurrentAccount();
        if (null != _account)
        {
            login();
        }
        else if (!_accountManager.create(null))
        {
            // When the create cannot start, the state goes back to 1 so a later authenticate()
            // tries again instead of waiting forever in state 2.
            _authState = 1;
        }
    }

    @Override
    public int getAuthState()
    {
        return _authState;
    }

    @Override
    public String getAccessToken()
    {
        return _accessToken;
    }

    /**
     * Puts the token back into the config while it is still valid, e.g. after the stored copy
     * was wiped. A token that has expired, or is not the one this post holds, is dropped and the
     * account authenticates again.
     */
    @Override
    public void updateAccessToken(String token)
    {
        if ((null == _briroto) || (2 == _authState))
        {
            return;
        }
        // _tokenExpires is set only by loggedIn. A token taken from the config at start, before
        // any login in this object, still has an expiry of 0, so it always takes the
        // re-authentication path. Example: with an expiry of 1000, the token is saved back at time
        // 900 but re-authenticated at time 1000.
        if (Helpers.safeEquals(token, _accessToken) && (_tokenExpires > _briroto.getTime()))
        {
            _config.saveAccessToken(token, _tokenExpires);
            return;
        }
        // Clearing the token and setting state 1 before calling authenticate() makes it skip the
        // in-progress guard and the already-authenticated branch.
        _accessToken = null;
        _authState = 1;
        authenticate();
    }

    /**
     * The API server and the routing service share the base URL, and routing always goes over
     * https, so the API does too.
     */
    @Override
    public boolean isSslEnabled()
    {
        return true;
    }

    @Override
    public String getBaseUrl()
    {
        return _baseUrl;
    }

    @Override
    public String getUserAgent()
    {
        return _userAgent;
    }

    /*
     * GAccountListener
     */

    /**
     * The new account becomes the current one (its id is the self user's id) and logs in.
     */
    @Override
    public void accountCreated(String id, String password)
    {
        if (null == _briroto)
        {
            return;
        }
        // The account is saved first and then read back, so _account holds the same record that
        // login() reads its "un" and "psw" keys from.
        _config.saveCurrentAccount(id, password);
        _account = _config.getCurrentAccount();
        _briroto.getUserManagerPrivate().setSelfUserId(id, true);
        // The state stays 2 through login(), so no other authentication can start in between.
        _briroto.eventsOccurred(_briroto, 1, 1, null);
        login();
    }

    @Override
    public void retryAccountCreate(GPrimitive output)
    {
        if (null == _briroto)
        {
            return;
        }
        // The server output is ignored; the retry is a plain new create, and the state returns to
        // 1 if it cannot start.
        if (!_accountManager.create(null))
        {
            _authState = 1;
        }
    }

    @Override
    public void failedToCreate(boolean critical, int type, GServerError error)
    {
        // The critical flag and type are not used; every failure resets the state and fires event
        // 2.
        authenticationFailed(error);
    }

    /**
     * The token is stored with the time it stops being valid; the server's config and logging
     * settings were already applied by the login request.
     */
    @Override
    public void loggedIn(String accessToken, long expires)
    {
        if (null == _briroto)
        {
            return;
        }
        // Kept so that updateAccessToken can tell whether this token is still valid.
        _tokenExpires = expires;
        _config.saveAccessToken(accessToken, expires);
        authenticated(accessToken);
    }

    @Override
    public void failedToLogin(int type, GServerError error)
    {
        authenticationFailed(error);
    }

    /*
     * Requests
     */

    @Override
    public void invokeEndpoint(GApiEndpoint endpoint, boolean now)
    {
        invokeEndpoint(endpoint, now, false);
    }

    /**
     * Each waiting request is asked through shouldAdd whether the new one adds anything: 4 drops
     * the new one as a duplicate, 3 (bit 1) lets it replace the waiting one. A separate request
     * is sent on its own, so that its failure holds up no other request.
     */
    @Override
    public void invokeEndpoint(GApiEndpoint endpoint, boolean now, boolean separate)
    {
        if ((null == _briroto) || (null == endpoint))
        {
            return;
        }

        if (separate)
        {
            // A separate request waits in _separate while the account is not authenticated or
            // posting is paused. schedulePost then lets doPost send it, or start authentication.
            if ((3 == _authState) && !_paused)
            {
                runChain(single(endpoint), null);
            }
            else
            {
                _separate.addElement(endpoint);
                schedulePost();
            }
            return;
        }

        // The scan runs backwards so that removeElementAt does not shift entries not yet visited.
        // A later match that drops the new request keeps the removals already made. Example:
        // pending [A, B] with answer 1 for B and 4 for A removes B and then returns without
        // adding.
        for (int i = _pending.size() - 1; i >= 0; --i)
        {
            int answer = endpoint.shouldAdd(_pending.elementAt(i));
            if (0 != (answer & 4))
            {
                return;
            }
            if (0 != (answer & 1))
            {
                _pending.removeElementAt(i);
            }
        }
        _pending.addElement(endpoint);

        // Without now, the request waits for the next timed post or for one scheduled by another
        // caller.
        if (now)
        {
            schedulePost();
        }
    }

    /**
     * A request that is still waiting after the timeout is dropped and cancelled. One that is
     * already on its way is left alone.
     */
    @Override
    public void cancelEndpoint(GApiEndpoint endpoint, int timeout)
    {
        if (null == _handler)
        {
            return;
        }
        // The timeout is passed straight to the handler as its delay. The check happens only when
        // it fires, so the request is cancelled only if it is still queued at that moment.
        _handler.postDelayed(new CancelTask(Helpers.wrapThis(this), endpoint), timeout);
    }

    private void cancelWaiting(GApiEndpoint endpoint)
    {
        // The || stops after the first list that held the request. A request already handed to a
        // chain is in neither list, so cancel() is not called on it.
        if (_pending.removeElement(endpoint) || _separate.removeElement(endpoint))
        {
            endpoint.cancel();
        }
    }

    /*
     * Posting
     */

    /**
     * Uploads the locations to every shared ticket, polls what is tracked, and sends them along
     * with the waiting requests. Before the account is authenticated this only starts the
     * authentication; the requests wait for it.
     */
    @Override
    public void doPost()
    {
        if (null == _briroto)
        {
            return;
        }
        // Cancelled at once so that at most one post task is ever pending. A paused post leaves no
        // timer behind, and nothing is scheduled again until setPaused(false) posts.
        cancelPostTask();
        if (_paused)
        {
            return;
        }
        // State 3 with no token in the config means the stored token is gone, so the account
        // authenticates again.
        if ((3 == _authState) && (null == _config.getAccessToken()))
        {
            // the token expired
            _accessToken = null;
            _authState = 1;
        }
        if (3 != _authState)
        {
            authenticate();
            // No timer is set here because authenticated() calls doPost itself, and a failure
            // waits for the next authenticate() or doPost.
            return;
        }

        for (int i = 0, count = _separate.size(); i < count; ++i)
        {
            // Each separate request gets a chain of its own with no location batch, so the failure
            // of one cannot hold up the others.
            runChain(single(_separate.elementAt(i)), null);
        }
        _separate.removeAllElements();

        // Locations are uploaded before the polls are queued, and they go in their own chain, so
        // the polls join _pending and leave with this post.
        uploadLocations();
        queuePolls();
        if (!_pending.isEmpty())
        {
            // The list is copied and cleared before the chain starts, so requests invoked while it
            // runs wait for the next post instead of being lost or sent twice.
            GVector<GApiEndpoint> endpoints = new GVector<GApiEndpoint>(_pending);
            _pending.removeAllElements();
            runChain(endpoints, null);
        }

        // When the instance reports it is not ok to post, no timer is set and the next post comes
        // only from a new request, a location or an unpause.
        if (_briroto.okToPost())
        {
            schedulePostTask(getPostInterval());
        }
    }

    /**
     * Posts after the delay, unless a post is due sooner.
     */
    @Override
    public void doPost(int delay)
    {
        if (null == _briroto)
        {
            return;
        }
        // Example: with a task due at 5000 and a current time of 1000, delay 0 gives due 1000, so
        // the task is moved sooner. Delay 10000 gives due 11000, so the existing task is kept.
        long due = _briroto.getTime() + delay;
        if ((null != _postTask) && (_postDue <= due))
        {
            return;
        }
        schedulePostTask(delay);
    }

    /**
     * Posts as soon as the handler gets to it, so that requests invoked together go out together.
     */
    @Override
    public void schedulePost()
    {
        doPost(0);
    }

    /**
     * Starts the wait for the next post over, with the current rate.
     */
    @Override
    public void resetPostTimer()
    {
        // This does nothing when no task is waiting, as while paused or after okToPost declined,
        // so it never starts posting on its own.
        if ((null == _briroto) || (null == _postTask))
        {
            return;
        }
        schedulePostTask(getPostInterval());
    }

    /**
     * High while someone watches one of the user's tickets, while the active instance tracks
     * others, and while plugged in if the config asks for it; never while the device stands still
     * if the config asks for a low rate then.
     */
    @Override
    public boolean isServerPostRateHigh()
    {
        if (null == _briroto)
        {
            return false;
        }
        // The stationary check comes first, so it overrides both watching and tracking.
        if (_config.isPostRateStationaryLow())
        {
            GDirectionsManagerPrivate directions = _briroto.getDirectionsManagerPrivate();
            if ((null != directions) && directions.isDeviceStationary())
            {
                return false;
            }
        }
        if (isSomeoneWatching() || (_active && isTracking()))
        {
            return true;
        }
        // Charging counts only when the config turns it on, and it is the last reason checked.
        return _config.isPostRatePluggedHigh() && _briroto.getBatteryManagerPrivate().getProvider().isPlugged();
    }

    private long getPostInterval()
    {
        // The high rate uses the get rate and the normal rate uses the post rate period.
        return isServerPostRateHigh() ? _config.getGetRate() : _config.getPostRatePeriod();
    }

    private void schedulePostTask(long delay)
    {
        cancelPostTask();
        _postTask = new PostTask(Helpers.wrapThis(this));
        // The due time is recorded so that doPost(int) can tell whether the pending task already
        // comes soon enough.
        _postDue = _briroto.getTime() + delay;
        _handler.postDelayed(_postTask, delay);
    }

    private void cancelPostTask()
    {
        if (null != _postTask)
        {
            _handler.cancel(_postTask);
            // Clearing the field tells PostTask.run and resetPostTimer that no post is waiting.
            _postTask = null;
        }
    }

    /*
     * Locations
     */

    /**
     * The location is kept with the time it was added at, and goes out with the next post.
     */
    @Override
    public void addLocation(long timestamp, GLocation location)
    {
        if ((null == _briroto) || (null == location))
        {
            return;
        }
        // The timestamp is set on the clone, and the clone is what joins the queue.
        GLocationPrivate point = (GLocationPrivate)location.clone();
        point.setTime(timestamp);
        _locations.addLast(point);

        // When no post is waiting, one is scheduled after the current interval. When a post is
        // waiting, the location simply rides along with it.
        if (null == _postTask)
        {
            doPost((int)getPostInterval());
        }
    }

    @Override
    public boolean haveLocationsToPost()
    {
        return !_locations.isEmpty();
    }

    @Override
    public boolean haveDataToPost()
    {
        // Separate and pending requests count too, not just locations.
        return haveLocationsToPost() || !_pending.isEmpty() || !_separate.isEmpty();
    }

    /**
     * True while uploaded locations are not yet confirmed by the server.
     */
    @Override
    public boolean areLocationsPartiallyUploaded()
    {
        // _uploading counts upload chains still in flight; it rises in uploadLocations and falls
        // in postFinished.
        return _uploading > 0;
    }

    /**
     * Each active, visible ticket of the user's own gets the locations since its start, in a
     * chain of its own so that the other requests cannot hold the upload up. The locations wait
     * while such a ticket has no id from the server yet.
     */
    private void uploadLocations()
    {
        if (_locations.isEmpty())
        {
            return;
        }
        GHistoryManager history = _briroto.getHistoryManager();
        if (null == history)
        {
            // Without a history manager the locations stay queued.
            return;
        }

        GArray<GTicket> tickets = history.getTickets();
        GVector<GTicket> shared = new GVector<GTicket>();
        for (int i = 0, count = tickets.length(); i < count; ++i)
        {
            GTicket ticket = tickets.at(i);
            if (ticket.isMine() && ticket.isActive() && ticket.isVisible())
            {
                if (Helpers.isEmpty(ticket.getId()))
                {
                    // Returning here leaves every location queued, including those other tickets
                    // could take.
                    return;
                }
                shared.addElement(ticket);
            }
        }

        // The queue is swapped for a new one before the chain starts, so locations added while the
        // upload runs are not mixed into this batch.
        GLinkedList<GLocation> points = _locations;
        _locations = new GLinkedList<GLocation>();
        GVector<GApiEndpoint> requests = new GVector<GApiEndpoint>();
        for (int i = 0, count = shared.size(); i < count; ++i)
        {
            GTicket ticket = shared.elementAt(i);
            GLinkedList<GLocation> ticketPoints = new GLinkedList<GLocation>();
            for (GLocation point : points)
            {
                // A point goes to every ticket that started at or before its time, so the same
                // point can be sent to several tickets. Example: points at 10, 20 and 30 with
                // ticket A started at 15 gives A 20 and 30; a ticket started at 40 gets none and
                // no request.
                if (point.getTime() >= ticket.getStartTime())
                {
                    ticketPoints.addLast(point);
                }
            }
            if (!ticketPoints.isEmpty())
            {
                requests.addElement(new LocationUploadRequest(_briroto, (GTicketPrivate)ticket, ticketPoints));
            }
        }
        // without a shared ticket to take them, the locations are dropped
        if (!requests.isEmpty())
        {
            ++_uploading;
            // The full batch travels with the chain, including points no ticket took, and a failed
            // chain returns all of them to the queue.
            runChain(requests, points);
        }
    }

    /**
     * The active ticket of each tracked user is merged with what the server has, and each tracked
     * group fetches its events.
     */
    private void queuePolls()
    {
        GUserManager userManager = _briroto.getUserManager();
        if (null != userManager)
        {
            Enumeration<GUser> users = userManager.getTracking();
            while (users.hasMoreElements())
            {
                GUser user = users.nextElement();
                GTicket ticket = user.getActive();
                // Only an active ticket with a non-empty code is merged.
                if ((null != ticket) && ticket.isActive() && !Helpers.isEmpty(ticket.getCode()))
                {
                    // Polls are appended straight to _pending and do not go through the shouldAdd
                    // check in invokeEndpoint.
                    _pending.addElement(new TicketMergeTask(_briroto, (GUserPrivate)user, (GTicketPrivate)ticket, false));
                }
            }
        }

        GGroupManager groupManager = _briroto.getGroupManager();
        if (null != groupManager)
        {
            Enumeration<GGroup> groups = groupManager.getTracking();
            while (groups.hasMoreElements())
            {
                // Every tracked group gets an events request on every post.
                _pending.addElement(new GroupEventsEndpoint(_briroto, (GGroupPrivate)groups.nextElement()));
            }
        }
    }

    private boolean isTracking()
    {
        GUserManager userManager = _briroto.getUserManager();
        GGroupManager groupManager = _briroto.getGroupManager();
        // Counts only users or groups that their managers report as actively tracked.
        return ((null != userManager) && userManager.anyActiveTracked())
            || ((null != groupManager) && groupManager.anyActiveTracked());
    }

    private boolean isSomeoneWatching()
    {
        GHistoryManager history = _briroto.getHistoryManager();
        if (null == history)
        {
            return false;
        }
        GArray<GTicket> tickets = history.getTickets();
        for (int i = 0, count = tickets.length(); i < count; ++i)
        {
            GTicket ticket = tickets.at(i);
            // Only the user's own active tickets are checked for watchers.
            if (ticket.isMine() && ticket.isActive() && ticket.isSomeoneWatching())
            {
                return true;
            }
        }
        return false;
    }

    /*
     * Events
     */

    @Override
    public void rememberEvents(int events)
    {
        // The bits accumulate until sendEvents. Example: remembering 1 and then 4 leaves 5.
        _events |= events;
    }

    @Override
    public void sendEvents()
    {
        if ((null == _briroto) || (0 == _events))
        {
            return;
        }
        int events = _events;
        // The field is cleared before firing, so events remembered by a listener during the call
        // wait for the next send instead of being lost.
        _events = 0;
        _briroto.eventsOccurred(_briroto, 1, events, null);
    }

    /*
     * Helpers
     */

    private void login()
    {
        // The account record is read under the "un" and "psw" keys, which accountCreated stored
        // through the config.
        String id = _account.getString(Helpers.staticString("un"));
        String password = _account.getString(Helpers.staticString("psw"));
        if (!_accountManager.login(null, id, password))
        {
            // A login that cannot start returns the state to 1, so authentication is not left
            // stuck in state 2.
            _authState = 1;
        }
    }

    /**
     * The first authentication also starts the first sync of the history.
     */
    private void authenticated(String token)
    {
        // _authenticatedOnce is not cleared by stop, so syncFresh runs once for the lifetime of
        // this object, not once per start.
        boolean first = !_authenticatedOnce;
        _authenticatedOnce = true;
        _accessToken = token;
        _authState = 3;
        // The authenticated event is fired before the post, so listeners hear about it before any
        // queued request leaves.
        _briroto.eventsOccurred(_briroto, 1, 4, null);
        if (first)
        {
            GHistoryManagerPrivate history = _briroto.getHistoryManagerPrivate();
            if (null != history)
            {
                history.syncFresh();
            }
        }
        // The post sends whatever waited for authentication and sets up the timer.
        doPost();
    }

    private void authenticationFailed(GServerError error)
    {
        if (null == _briroto)
        {
            return;
        }
        // No retry is scheduled here; the next authenticate() or doPost tries again.
        _authState = 1;
        _briroto.eventsOccurred(_briroto, 1, 2, error);
    }

    private void runChain(GVector<GApiEndpoint> endpoints, GLinkedList<GLocation> uploaded)
    {
        // Each chain gets its own listener carrying its location batch, which is null for chains
        // that are not uploads, so postFinished knows whether to adjust _uploading.
        PostListener listener = new PostListener(Helpers.wrapThis(this), uploaded);
        EndpointChain chain = new EndpointChain(_briroto, listener, endpoints);
        // The chain runs as a job on the instance's job queue, not on the caller's thread.
        _briroto.getJobQueue().addJob(new BatchRequestJob(_briroto, chain));
    }

    private static GVector<GApiEndpoint> single(GApiEndpoint endpoint)
    {
        GVector<GApiEndpoint> endpoints = new GVector<GApiEndpoint>(1);
        endpoints.addElement(endpoint);
        return endpoints;
    }

    /**
     * Once the upload is confirmed, tickets whose completion waited for it are completed. When it
     * fails, its locations go back in front of the ones added since.
     */
    private void postFinished(GLinkedList<GLocation> uploaded, boolean succeeded)
    {
        if (null == _briroto)
        {
            return;
        }
        if (null != uploaded)
        {
            // Only upload chains carry a batch, so only they change the count.
            --_uploading;
            if (!succeeded)
            {
                // Failed locations go back in front, in their old order. Example: batch [a, b]
                // with [c] added since gives [a, b, c].
                _locations.addAll(0, uploaded);
            }
            else if (0 == _uploading)
            {
                HistoryManagerImpl history = (HistoryManagerImpl)_briroto.getHistoryManager();
                if (null != history)
                {
                    history.completePending();
                }
            }
        }
        // Remembered events are fired after every chain ends, whether it succeeded or failed and
        // whether or not it carried locations.
        sendEvents();
    }

    private static String buildUserAgent(GBrirotoPrivate briroto)
    {
        // The result reads name/version (OS name and version; brand and model; language-region).
        StringBuilder agent = new StringBuilder(128);
        agent.append("Briroto/");
        agent.append(briroto.getApiVersionFull());
        agent.append(" (");
        agent.append(Platform.getOsName());
        agent.append(' ');
        agent.append(Platform.getOsVersion());
        agent.append("; ");
        agent.append(Platform.getDeviceBrand());
        agent.append(' ');
        agent.append(Platform.getDeviceModel());
        agent.append("; ");
        agent.append(Platform.getLanguage());
        agent.append('-');
        agent.append(Platform.getRegion());
        agent.append(')');
        return agent.toString();
    }

    private static class PostTask implements Runnable
    {
        public PostTask(ServerPostImpl post)
        {
            _post = post;
        }

        @Override
        public void run()
        {
            // The identity check lets a task that was replaced or cancelled, but still ran, do
            // nothing. Clearing the field first stops doPost's cancelPostTask from cancelling the
            // task that is running now.
            if (_post._postTask == this)
            {
                _post._postTask = null;
                _post.doPost();
            }
        }

        private ServerPostImpl _post;
    }

    private static class CancelTask implements Runnable
    {
        public CancelTask(ServerPostImpl post, GApiEndpoint endpoint)
        {
            _post = post;
            _endpoint = endpoint;
        }

        @Override
        public void run()
        {
            // This runs even after stop; cancelWaiting finds nothing then, because stop emptied
            // both lists.
            _post.cancelWaiting(_endpoint);
        }

        private ServerPostImpl _post;
        private GApiEndpoint _endpoint;
    }

    private static class PostListener implements EndpointListener
    {
        public PostListener(ServerPostImpl post, GLinkedList<GLocation> uploaded)
        {
            _post = post;
            _uploaded = uploaded;
        }

        @Override
        public void endpointSucceeded(EndpointChain chain)
        {
            _post.postFinished(_uploaded, true);
        }

        /**
         * A failed chain and an aborted one are treated the same: both count as a failed post, so
         * an upload's locations are restored.
         */
        @Override
        public void endpointFailed(EndpointChain chain)
        {
            _post.postFinished(_uploaded, false);
        }

        @Override
        public void endpointAborted(String reason)
        {
            _post.postFinished(_uploaded, false);
        }

        private ServerPostImpl _post;
        private GLinkedList<GLocation> _uploaded;
    }

    private GBrirotoPrivate _briroto;
    private GConfigPrivate _config;
    private GHandler _handler;
    private GAccountManager _accountManager;
    private GPrimitive _account;
    private String _baseUrl;
    private String _userAgent;
    private String _accessToken;
    /**
     * The time the token stops being valid, as given to loggedIn, compared against the instance
     * time.
     */
    private long _tokenExpires;
    /**
     * State 1 when not authenticated, 2 while a create or login is under way, and 3 only after
     * authenticated().
     */
    private int _authState;
    private boolean _authenticatedOnce;
    private boolean _active;
    private boolean _paused;
    /**
     * Event bits waiting to be fired together by sendEvents.
     */
    private int _events;
    private int _uploading;
    /**
     * Requests waiting for the next post, checked against each other through shouldAdd.
     */
    private GVector<GApiEndpoint> _pending;
    /**
     * Requests that will each go out in a chain of their own.
     */
    private GVector<GApiEndpoint> _separate;
    /**
     * Locations not yet handed to an upload chain, oldest first.
     */
    private GLinkedList<GLocation> _locations;
    /**
     * The single pending post, or null; PostTask compares itself against this field.
     */
    private Runnable _postTask;
    /**
     * Instance time at which _postTask is due, valid only while _postTask is set.
     */
    private long _postDue;
}
