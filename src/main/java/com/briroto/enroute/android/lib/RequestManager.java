/*
 * Queues API calls for the server and runs them on a job queue, either grouped into batch jobs or
 * one at a time as serial jobs, each carrying the token stored for the current base URL. Batchable
 * calls collect in _apiQueue until a PostTimer on the manager's handler runs doBatchPost. Calls
 * that cannot batch go straight to a serial job. While paused, every call waits in _pausedQueue
 * and is replayed through addCall on unpause. A rejected token either pauses everything and asks
 * the manager for a new token, or logs out, depending on the auth mode and, for batches, whether a
 * batch has succeeded. start must run before calls are added, because it creates the job queue and
 * sets the manager.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GJobQueue;
import com.briroto.android.lib.HttpJob;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GEnRouteManager;

import java.util.Enumeration;

class RequestManager implements GRequestManager {

    /**
     * Default constructor
     *
     * @param contextHolder platform-dependent context instance
     */
    public RequestManager(GContextHolder contextHolder) {
        _contextHolder = contextHolder;
        // _apiQueue holds batchable calls waiting for the next batch post; _pausedQueue holds
        // calls that arrived, or were pending, while paused.
        _apiQueue = new GVector<GApiCall>();
        _pausedQueue = new GVector<GApiCall>();
        _baseUrl = Config.BASE_URL();
        // Credentials mode holds until start or setAuthenticationMode replaces it.
        _authMode = EnRouteConstants.AUTH_MODE_CREDENTIALS;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public int getAuthenticationMode() {
        return _authMode;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void setAuthenticationMode(int mode) {
        _authMode = mode;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean start(GEnRouteManager enRouteManager, int authMode) {
        _manager = (GEnRouteManagerPrivate) enRouteManager;
        _authMode = authMode;
        // A new job queue is made on each start and discarded by stop, so no job can be added
        // between stop and the next start.
        _jobQueue = LibFactory.createJobQueue(LibFactory.createHandler());
        _jobQueue.start(1);
        if (_manager.isActive())
            _jobQueue.setActive(true);
        _started = true;
        _paused = false;
        // _synced stays false until a batch completes; sessionFailed treats a rejected token as
        // renewable only after that.
        _synced = false;
        return true;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void stop() {
        _started = false;
        // Clearing the field only lets a later scheduleBatchPost post a new timer; a PostTimer
        // already on the handler still runs, and doBatchPost returns early because _started is now
        // false.
        cancelScheduledPost();
        stopJobQueueWatchdog();

        _postScheduler = null;
        _tokenStorage = null;

        _baseUrl = null;
        _loginJob = null;
        // A reply already posted to the handler would reach stopped managers; aborted, it ends in
        // onAbort instead.
        if (_batchJob != null) _batchJob.abort();
        if (_serialJob != null) _serialJob.abort();
        _batchJob = null;
        _serialJob = null;
        _pausedQueue.removeAllElements();
        _pausedQueue = null;

        _jobQueue.stop(false);
        _jobQueue = null;

        _apiQueue.removeAllElements();
        _apiQueue = null;

        _manager = null;
        _contextHolder = null;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void setPaused(boolean paused) {
        // Setting the same value again does nothing, so calls are never moved twice.
        if (paused == _paused) return;
        _paused = paused;
        int i;
        if (paused) {
            // Pausing moves the pending batchable calls, in order, into _pausedQueue; a batch
            // already handed to the job queue is not affected.
            for (i = 0; i < _apiQueue.length(); i++) {
                _pausedQueue.addElement(_apiQueue.elementAt(i));
            }
            _apiQueue.removeAllElements();
        } else {
            // _paused is already false here, so addCall does not put the calls back into
            // _pausedQueue: non-batchable calls are posted serially at once, batchable ones return
            // to _apiQueue, and one batch post is then scheduled.
            for (i = 0; i < _pausedQueue.length(); i++) {
                addCall(_pausedQueue.at(i));
            }
            _pausedQueue.removeAllElements();
            if (haveDataToPost()) {
                scheduleBatchPost();
            }
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean isPaused() {
        return _paused;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void setBaseUrl(String url) {
        _baseUrl = url;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public String getBaseUrl() {
        return _baseUrl;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean isLoginNeeded() {
        // A token counts only for the base URL it was saved under, so after setBaseUrl a login is
        // needed until a token exists for the new URL.
        return (!getTokenStorage().hasToken(getBaseUrl()));
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean isStarted() {
        return _started;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public GJobQueue getJobQueue() {
        return _jobQueue;
    }

    /**
     *  @return persistent token storage
     */
    public TokenStorage getTokenStorage()
    {
        // Created lazily; stop drops it, so the next use builds a new storage from the context
        // holder.
        if (_tokenStorage == null)
            _tokenStorage = new TokenStorage(_contextHolder);
        return _tokenStorage;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public GStoredToken getStoredToken()
    {
        // Null before start and after stop, even when a token is saved.
        if (!_started) return null;
        return getTokenStorage().loadToken(getBaseUrl());
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean isExpireTimeValid(long expireTime)
    {
        return getTokenStorage().isExpireTimeValid(expireTime);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void startJobQueueWatchdog() {
        if (_jobQueueWatchdog != null) return;
        // The watchdog is created at most once, and only in one background mode; later calls while
        // it exists do nothing.
        if (1 == Concurrent.getBackgroundMode()) {
            _jobQueueWatchdog = new JobQueueWatchdog();
            _jobQueueWatchdog.start(_manager, _contextHolder);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void stopJobQueueWatchdog() {
        if (_jobQueueWatchdog != null) {
            _jobQueueWatchdog.stop();
            _jobQueueWatchdog = null;
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void login(String email, String password) {
        if (_loginJob != null) return;
        // Only one login job runs at a time; _loginJob is cleared when the login succeeds or fails,
        // so calls made while it runs are ignored.
        _loginJob = new LoginJob(Helpers.wrapThis(this), getBaseUrl(), email, password);
        _jobQueue.addJob(_loginJob);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void login(String token, long expireTime) {
        // The token is saved with the current auth mode. When paused for reauthentication, the
        // token's agent is checked and everything unpauses; otherwise the initial sync begins.
        getTokenStorage().saveToken(getBaseUrl(), token, expireTime, _authMode);
        if (isPaused()) {
            // verifyTokenAgent posts through doSerialPost directly, not addCall, so the profile
            // request is sent even though the manager is still paused at this point.
            verifyTokenAgent();
            unpauseAfterAuthentication();
        } else {
            _manager.beginInitialSync();
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void loginSucceeded(String token, long expireTime) {
        _loginJob = null;
        getTokenStorage().saveToken(getBaseUrl(), token, expireTime, _authMode);
        // While paused for reauthentication, the manager is not told about the login.
        if (!isPaused()) {
            _manager.loginSucceeded();
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void loginFailed(String reason) {
        _loginJob = null;
        _manager.loginFailed(reason);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void logout(int why) {
        GStoredToken token;
        // For why == 1 the token is loaded, removed locally, then sent to the server in a
        // LogoutJob, and logoutSucceeded is not called here. For any other value the token is
        // removed and logoutSucceeded is called at once.
        if (1 == why) {
            // Perform server side logout
            token = getStoredToken();
            getTokenStorage().removeToken(getBaseUrl());
            if (token != null) {
                String tokenString = token.getToken();
                if (tokenString != null) {
                    LogoutJob job = new LogoutJob(Helpers.wrapThis(this), getBaseUrl(),
                        tokenString, why);
                    _jobQueue.addJob(job);
                }
            }
        } else {
            getTokenStorage().removeToken(getBaseUrl());
            logoutSucceeded(why);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void logoutSucceeded(int why) {
        _manager.logoutSucceeded(why);
    }

    /**
     *  Pauses request manager, server posts and directions
     */
    public void pauseForReauthentication() {
        setPaused(true);
        GBrirotoPrivate briroto = (GBrirotoPrivate) _manager.getBriroto();
        briroto.getServerPost().setPaused(true);
        briroto.getDirectionsManagerPrivate().setPaused(true);
    }

    /**
     *  Unpauses request manager, server posts and directions
     */
    public void unpauseAfterAuthentication() {
        setPaused(false);
        GBrirotoPrivate briroto = (GBrirotoPrivate) _manager.getBriroto();
        briroto.getServerPost().setPaused(false);
        briroto.getDirectionsManagerPrivate().setPaused(false);
    }

    /**
     * Runnable posted on the manager's handler by scheduleBatchPost; running it performs the batch
     * post on the handler's thread.
     */
    private static class PostTimer implements Runnable {
        /**
         *  Creates timer which will invoke batch post.
         *
         *  @param requestManager request manager
         */
        public PostTimer(RequestManager requestManager)
        {
            _requestManager = requestManager;
        }

        @Override
        public void run() {
            _requestManager.doBatchPost();
        }

        private RequestManager _requestManager;
    }

    /**
     * Receives the result of the agent profile call made by verifyTokenAgent and forwards success
     * or failure to the request manager.
     */
    private static class AgentProfileTask extends ApiCall.ApiListenerBase {
        /**
         *  Creates verification task to compare id of stored token with loaded token.
         *
         *  @param requestManager request manager
         */
        public AgentProfileTask(RequestManager requestManager)
        {
            _requestManager = requestManager;
        }

        /**
         *  {@inheritDoc}
         */
        @Override
        public void complete(Object object, Object extension)
        {
            _requestManager.agentProfileLoaded((GAgentPrivate)object);
        }

        /**
         *  {@inheritDoc}
         */
        @Override
        public void failed(String reason)
        {
            _requestManager.agentProfileFailedToLoad(reason);
        }

        private RequestManager _requestManager;
    }

    /**
     * Forwards a serial job's invalid-token report to serialJobInvalidToken.
     */
    private static class SerialJobListener implements HttpSerialJob.GSerialJobListener {
        public SerialJobListener(RequestManager requestManager) {
            _requestManager = requestManager;
        }

        @Override
        public void invalidToken(HttpSerialJob job, String token) {
            _requestManager.serialJobInvalidToken(job, token);
        }

        private RequestManager _requestManager;
    }

    /**
     * Forwards batch outcomes to the request manager's batchCompleted, batchFailed and
     * sessionFailed.
     */
    private static class BatchListener implements GBatchListener
    {
        public BatchListener(RequestManager requestManager) {
            _requestManager = requestManager;
        }

        @Override
        public void batchCompleted(BatchQueue endpoints) {
            _requestManager.batchCompleted(endpoints);
        }

        @Override
        public void batchFailed(BatchQueue endpoints) {
            _requestManager.batchFailed(endpoints);
        }

        @Override
        public void sessionFailed(String token) {
            _requestManager.sessionFailed(token);
        }

        private RequestManager _requestManager;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void addCall(GApiCall call) {
        // While paused, batchable and non-batchable calls alike wait here.
        if (isPaused()) {
            _pausedQueue.addElement(call);
            return;
        }

        // Non-batchable calls are posted at once. Batchable ones wait until invokeCall, unpausing
        // or a completed batch schedules a post.
        if (call.canBatch()) {
            _apiQueue.addElement(call);
        } else {
            doSerialPost(call);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void invokeCall(GApiCall call) {
        addCall(call);
        if (!isPaused()) {
            scheduleBatchPost();
        }
    }

    /**
     *  Posts the call on its own, outside of a batch.
     */
    private void doSerialPost(GApiCall call) {
        // With no stored token the call is dropped, not queued.
        if (isLoginNeeded()) return;
        // _serialJob keeps only the latest serial job, so stop aborts only that one.
        _serialJob = new HttpSerialJob(getBaseUrl(), getStoredToken().getToken(), new SerialJobListener(Helpers.wrapThis(this)), call);
        _jobQueue.addJob(_serialJob);
    }

    private void doBatchPost() {
        // A timer still pending on the handler after stop() does nothing.
        if (!_started) return;
        // Clearing the pending timer first lets calls added while this batch runs schedule a new
        // post.
        cancelScheduledPost();
        if (isLoginNeeded()) return;
        if (!haveDataToPost()) return;
        startBatch();
    }

    private void scheduleBatchPost() {
        if (isLoginNeeded()) return;
        // At most one timer is pending. Three invokeCall calls before the handler runs post one
        // PostTimer, which then sends all three calls in one batch.
        if (_postScheduler == null) {
            _postScheduler = new PostTimer(Helpers.wrapThis(this));
            _manager.getHandler().post(_postScheduler);
        }
    }

    private void cancelScheduledPost() {
        _postScheduler = null;
    }

    /**
     *  @return whether commit API call is currently in progress
     */
    public boolean isPosting() {
        return (_batchJob != null);
    }

    /**
     * A batch holds at most BATCH_MAXIMUM_ENDPOINTS calls, taken from the front. If the maximum
     * were 10 and 25 calls waited, calls 0–9 go now and 15 remain, and batchCompleted schedules
     * the next 10 and then the last 5.
     */
    private void startBatch() {
        _partialPost = false;
        int batchLength = _apiQueue.size();
        if (EnRouteConstants.BATCH_MAXIMUM_ENDPOINTS < batchLength) {
            _partialPost = true;
            GVector<GApiCall> batch = new GVector<GApiCall>(EnRouteConstants.BATCH_MAXIMUM_ENDPOINTS);
            for (int i = 0; i < EnRouteConstants.BATCH_MAXIMUM_ENDPOINTS; i++) {
                batch.addElement(_apiQueue.elementAt(i));
            }
            _apiQueue.removeRange(0, EnRouteConstants.BATCH_MAXIMUM_ENDPOINTS);
            dispatchBatch(new BatchQueue(new BatchListener(Helpers.wrapThis(this)), batch));
        }
        else if (0 != batchLength) {
            // When everything fits, the whole vector is handed to the batch and replaced with an
            // empty one instead of being copied.
            GVector<GApiCall> batch = _apiQueue;
            _apiQueue = new GVector<GApiCall>();
            dispatchBatch(new BatchQueue(new BatchListener(Helpers.wrapThis(this)), batch));
        }
    }

    private void dispatchBatch(BatchQueue queue) {
        // Callers have checked isLoginNeeded first, so a stored token is expected here.
        _batchJob = new HttpBatchJob(getBaseUrl(), getStoredToken().getToken(), queue);
        _jobQueue.addJob(_batchJob);
    }

    /**
     * Calls the batch did not finish go back to the front of _apiQueue, followed by calls queued
     * meanwhile. A batch [A, B, C] that leaves C unfinished while D was queued yields [C, D]. The
     * null check covers a batch ending after stop.
     */
    private void cleanupBatch(BatchQueue queue) {
        GVector<GApiCall> unfinishedCalls = null;
        _batchJob = null;
        if (null != queue) {
            unfinishedCalls = queue.getEndpoints();
        }
        if ((null != unfinishedCalls) && (0 < unfinishedCalls.size())) {
            _partialPost = true;
            if (null != _apiQueue) {
                for (Enumeration e = _apiQueue.elements(); e.hasMoreElements();) {
                    unfinishedCalls.addElement((GApiCall)e.nextElement());
                }
            }
            _apiQueue = unfinishedCalls;
        }
    }

    public void batchCompleted(BatchQueue queue) {
        cleanupBatch(queue);

        // Check if we've been stopped while all that was going on
        if (null == _manager) return;

        // Remember that a batch has succeeded
        _synced = true;

        // Reschedule if needed
        if (!_paused && haveDataToPost()) {
            scheduleBatchPost();
        }
    }

    /**
     * Unfinished calls are restored, but no post is scheduled; they go out with the next
     * invokeCall, unpause or completed batch.
     */
    public void batchFailed(BatchQueue queue) {
        cleanupBatch(queue);
    }

    public void sessionFailed(String token) {
        // In token mode after at least one successful batch, everything pauses and the manager is
        // asked for a new token; in any other case, such as token mode before a batch has
        // completed, the manager logs out.
        if ((EnRouteConstants.AUTH_MODE_TOKEN == _authMode) && _synced) {
            pauseForReauthentication();
            _manager.requestUpdatedToken();
        } else {
            _manager.logout(EnRouteConstants.LOGOUT_REASON_INVALID_TOKEN);
        }
    }

    public void serialJobInvalidToken(HttpSerialJob job, String token) {
        // Unlike sessionFailed, this does not require a completed batch.
        if (EnRouteConstants.AUTH_MODE_TOKEN == _authMode) {
            pauseForReauthentication();
            // Get call
            GApiCall call = job.getCall();

            // Queue the call again
            call.reset();
            // Pausing has just been set, so the reset call waits in _pausedQueue and is replayed
            // when a new token unpauses the manager.
            addCall(call);
            _manager.requestUpdatedToken();
        } else {
            _manager.logout(EnRouteConstants.LOGOUT_REASON_INVALID_TOKEN);
        }
    }

    private boolean haveDataToPost() {
        return (_apiQueue.length() > 0);
    }

    private void verifyTokenAgent() {
        AgentProfileCall getAgentProfileCall = new AgentProfileCall(new AgentProfileTask(Helpers.wrapThis(this)));
        doSerialPost(getAgentProfileCall);
    }

    protected void agentProfileLoaded(GAgentPrivate agent) {
        // A token that loads a different agent from the signed-in one leads to logout.
        if (agent.getId() != _manager.getSelfAgent().getId()) {
            _manager.logout(EnRouteConstants.LOGOUT_REASON_INVALID_TOKEN);
        }
    }

    /**
     * Any failure to load the profile is treated as an invalid token.
     */
    protected void agentProfileFailedToLoad(String err) {
        _manager.logout(EnRouteConstants.LOGOUT_REASON_INVALID_TOKEN);
    }

    private GContextHolder _contextHolder;
    private JobQueueWatchdog _jobQueueWatchdog;
    private TokenStorage _tokenStorage;

    private boolean _paused;
    private boolean _started;

    private String _baseUrl;
    private int _authMode;

    private boolean _synced;

    private boolean _partialPost;

    private GJobQueue _jobQueue;
    /**
     * Non-null while a batch is in flight; isPosting reads it and cleanupBatch clears it.
     */
    private HttpJob _batchJob;
    private HttpSerialJob _serialJob;
    private GEnRouteManagerPrivate _manager;
    private GVector<GApiCall> _apiQueue;
    private GVector<GApiCall> _pausedQueue;
    /**
     * Non-null while a PostTimer is waiting on the handler.
     */
    private Runnable _postScheduler;
    private LoginJob _loginJob;
}
