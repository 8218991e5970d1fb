package com.briroto.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 *  Implementation of the Gogo connectivity provider service
 */
class GogoService implements HandoffProvider2, ServiceProvider
{
    /**
     * Three nested sessions are each marked by a non-null field: the wifi session by _jobQueue,
     * the provider session by savedLocationProvider and the handoff session by ticketDetector.
     * _briroto is non-null only between activate and deactivate.
     */
    private GBrirotoPrivate _briroto;
    private GPrimitive profile;
    private String gogoToken;
    private GPrimitive config;
    private GJobQueue _jobQueue;
    private ServerWatcher serverWatcher;
    private GLocationProvider savedLocationProvider;
    private int savedSmsSendMode = 1;
    private boolean savedFilteringEnabled = true;
    private GTicketDetector ticketDetector;
    private boolean flightDetected = false;
    private boolean handoffAllowed = false;

    public GogoService()
    {
        // Both keys are read back later: the SSID by getSSID, and the endpoint each time a
        // ServerWatcher or FlightLocationProvider is created. Changes made to the primitive
        // returned by getConfig therefore take effect on the next session.
        config = CoreFactory.createPrimitive(2);
        config.put(Helpers.staticString("wifi_ssid"), HandoffConstants.GOGO_WIFI_SSID());
        config.put(Helpers.staticString("inflight_endpoint"), HandoffConstants.INFLIGHT_REST_ENDPOINT());
    }

    ///////////////////////////////////////////////////////////////////////////
    //  ServiceProvider
    ///////////////////////////////////////////////////////////////////////////
    public boolean isEnabled() { return _briroto != null; }

    public String getProviderId()
    {
        return HandoffConstants.GOGO_PROVIDER_ID();
    }

    public boolean isHandoffAvailable()
    {
        // setProfile alone is not enough, because flightDetected is set only from the validData
        // argument of onFlightDetected.
        return profile != null && flightDetected;
    }

    public String getActionUri(int action)
    {
        // Null while not activated. InflightUrls builds a URL only for action 1, so other actions
        // also give null.
        return _briroto == null ? null: InflightUrls.buildActionUrl(action, gogoToken, profile,
                                                                    _briroto.getServerPost().getAccessToken());
    }

    /**
     * Repeated calls do nothing. Nothing in this class clears the flag, so once handoff is allowed
     * it starts as soon as the other conditions hold.
     */
    public void allowHandoff() {
        if(handoffAllowed) {
            return;
        }
        Debug.log(1, "[GogoService.allowHandoff]");
        handoffAllowed = true;
        startHandoffIfReady();
    }

    public boolean isHandoffAllowed() {
        return handoffAllowed;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  HandoffProvider
    ///////////////////////////////////////////////////////////////////////////

    public void start(GBrirotoPrivate briroto)
    {
        Debug.log(1, "[GogoService.start]");

        // This only registers with the wifi manager. The session itself starts in activate.
        briroto.getWifiManager().add(Helpers.wrapThis(this));
    }

    public void stop()
    {
        // deactivate returns at once when not activated, so stop may be called in any state.
        Debug.log(1, "[GogoService.stop]");

        //  Stop any active wifi sessions
        deactivate();
    }

    public void setActive(boolean val)
    {
        // Passing false never stops anything. Passing true restarts polling after onFlightDetected
        // has stopped it, but only when no watcher exists.
        Debug.log(1, "[GogoService.setActive]");

        //  If this service watcher was enabled then restart the polling session
        if(val && !isWatchingServer()) {
            startWatchingServer();
        }
    }

    public void setProfile(GPrimitive profile)
    {
        this.profile = profile;
    }

    public GPrimitive getConfig()
    {
        return config;
    }

    public String getSSID()
    {
        return config.getString(Helpers.staticString("wifi_ssid"));
    }

    public void activate(GBrirotoPrivate briroto)
    {
        // A second activate is ignored, even with a different instance, until deactivate has run.
        if(_briroto != null) {
            return;
        }

        Debug.log(1, "[GogoService.activate]");
        this._briroto = briroto;
        startWifiSession();
    }

    public void deactivate()
    {
        if(_briroto == null) {
            return;
        }

        Debug.log(1, "[GogoService.deactivate]");
        // The stop steps still use _briroto, so it is cleared only afterwards.
        stopWifiSession();
        _briroto = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  HandoffProvider2
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void activateProvider()
    {
    }

    @Override
    public void deactivateProvider()
    {
    }

    @Override
    public int getDisabledTicketFields()
    {
        return 10;
    }

    @Override
    public boolean isForceable()
    {
        return false;
    }

    public void onFlightDetected(String gogoToken, GPrimitive profile, boolean validData)
    {
        // Reached through ServerWatcher while it runs inside an activated session. _briroto is
        // dereferenced below, so it must be set when this is called.
        Debug.log(1, "[GogoService.flightDetected]");

        //  Record the data received from the gogo service
        this.gogoToken = gogoToken;
        this.profile = profile;
        // The provider session starts whatever validData is. Only the handoff is gated by it,
        // through isHandoffAvailable.
        this.flightDetected = validData;
        // One reply from the server ends polling; setActive(true) can start it again.
        stopWatchingServer();

        //  Start the location provider session
        startProviderSession();

        //  Notify the handoff manager about the detected flight
        if(_briroto.isActive()) {
            // The event is raised only while the briroto is active. The handoff start below does
            // not depend on it.
            _briroto.getHandoffManager().eventsOccurred(_briroto, 12, 2, Helpers.wrapThis(this));
        }

        //  Once the flight has been detected, then we can start the handoff session
        //  with the user.
        startHandoffIfReady();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Internal Methods
    ///////////////////////////////////////////////////////////////////////////
    private void startWifiSession()
    {
        // _jobQueue doubles as the marker that a wifi session is running.
        if(_jobQueue != null) {
            return;
        }

        //  Create a job queue for background jobs
        Debug.log(1, "[GogoService.startWifiSession]");
        // The queue must exist before startWatchingServer, because the watcher enqueues its first
        // request on start and enqueues nothing without a queue.
        _jobQueue = new ThreadedJobQueue(_briroto.getHandler());
        _jobQueue.start(1);

        //  Start polling the inflight server
        this.startWatchingServer();

        //  Enable the pull cycle of the wifi provider
        _briroto.getWifiManager().getWifiProvider().enablePulling(true, 10000);
    }

    private void stopWifiSession()
    {
        if(_jobQueue == null) {
            return;
        }

        //  Shutdown in the reverse order that they were started
        Debug.log(1, "[GogoService.stopWifiSession]");
        //  Disable the pull cycle of the wifi provider
        _briroto.getWifiManager().getWifiProvider().enablePulling(false, 10000);
        // The handoff session, provider session and watcher use _briroto or the job queue, so they
        // end before the queue is stopped. Nulling _jobQueue lets a later activate start a new
        // session.
        stopHandoffSession();
        stopProviderSession();
        stopWatchingServer();
        _jobQueue.stop(StaticConfig.canAbortNetworkRequest());
        _jobQueue = null;
    }

    private void startProviderSession()
    {
        // A non-null saved provider marks an active provider session, so repeated flight
        // detections do not overwrite the saved values.
        if(savedLocationProvider != null) {
            return;
        }

        //  Start pulling location provider data from the inflight server
        Debug.log(1, "[GogoService.startProviderSession]");

        //  Force us to stop watching the server
        this.stopWatchingServer();

        //  Save off the previous location provider and filtering behavior so that
        //  it can be restored when the wifi session is stopped.
        GLocationManagerPrivate locationManager = (GLocationManagerPrivate)_briroto.getLocationManager();
        // Both values are restored by stopProviderSession.
        savedFilteringEnabled = locationManager.isFilteringEnabled();
        savedLocationProvider = locationManager.getLocationProvider();

        //  Initialize and start our own location provider which pulls its data
        //  from the inflight server.
        locationManager.setLocationProvider(new FlightLocationProvider(_briroto.getHandler(), _jobQueue,
                config.getString(Helpers.staticString("inflight_endpoint"))));

        //  Save the current SMS send mode and switch it while the provider session is active.
        savedSmsSendMode = _briroto.getSmsSendMode();
        // The previous mode is restored in stopProviderSession.
        _briroto.setSmsSendMode(3);

        //  Save the handoff provider into the handoff manager.
        ((GHandoffManagerPrivate)_briroto.getHandoffManager()).setHandoffProvider(Helpers.wrapThis(this));

        //  Start any handoff sessions that we have.
        startHandoffIfReady();
    }

    private void stopProviderSession()
    {
        if(savedLocationProvider == null) {
            return;
        }

        //  Stop the bulk of polling data from the inflight server and return
        //  to normal location handling.
        Debug.log(1, "[GogoService.stopProviderSession]");

        //  Restore the saved location provider and filtering selection.
        GLocationManager locationManager = _briroto.getLocationManager();
        // Filtering is restored before the saved provider is put back. Clearing
        // savedLocationProvider lets the next flight detection start a new provider session.
        locationManager.enableFiltering(savedFilteringEnabled);
        locationManager.setLocationProvider(savedLocationProvider);
        savedLocationProvider = null;

        //  Restore the saved SMS fallback setting before the provider session was started.
        _briroto.setSmsSendMode(savedSmsSendMode);

        //  Lastly, disassociate the provider and the handoff manager
        ((GHandoffManagerPrivate)_briroto.getHandoffManager()).setHandoffProvider(null);
    }

    private void startHandoffIfReady()
    {
        // This is called from allowHandoff, onFlightDetected and startProviderSession, so the
        // session starts when the last of the three conditions is met.
        if(isEnabled() && isHandoffAvailable() && isHandoffAllowed()) {
            startHandoffSession();
        }
    }
    
    private void startHandoffSession()
    {
        // startHandoffIfReady can be reached several times per flight, and only the first call
        // creates a detector.
        if(ticketDetector != null) {
            return;
        }

        Debug.log(1, "[GogoService.startHandoffSession]");
        ticketDetector = new TicketDetector(_briroto, profile, HandoffConstants.GOGO_HANDOFF_PROVIDER(),
                                            HandoffConstants.GOGO_PROVIDER_ID());
        ticketDetector.start();

        // The listener is attached only after the detector has started.
        _briroto.addListener(ticketDetector);
    }

    private void stopHandoffSession()
    {
        if(ticketDetector == null) {
            return;
        }

        //  Shut down the handoff session watching activity and tickets for invites
        Debug.log(1, "[GogoService.stopHandoffSession]");
        // The listener is removed before stopping, so a stopped detector receives no events.
        _briroto.removeListener(ticketDetector);
        ticketDetector.stop();
        ticketDetector = null;
    }

    private void startWatchingServer()
    {
        // At most one watcher exists at a time. The endpoint is read from config when the watcher
        // is created.
        if(serverWatcher == null) {
            Debug.log(1, "[GogoService.startWatchingServer]");
            serverWatcher = new ServerWatcher(config.getString(Helpers.staticString("inflight_endpoint")));
            serverWatcher.start(Helpers.wrapThis(this), _briroto.getHandler(), _jobQueue);
        }
    }

    private void stopWatchingServer()
    {
        if(serverWatcher != null) {
            Debug.log(1, "[GogoService.stopWatchingServer]");
            serverWatcher.stop();
            serverWatcher = null;
        }
    }

    private boolean isWatchingServer()
    {
        return serverWatcher != null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Private Classes
    ///////////////////////////////////////////////////////////////////////////

    /**
     *  This watcher polls the inflight server for flight data and reports it
     *  to the provider.
     */
    private static class ServerWatcher implements FlightStatusJob.FlightStatusListener
    {
        /**
         * Polling is driven only by failures. onFailed schedules another poll, while onFlightData
         * reports once and leaves it to the provider to stop the watcher.
         */
        private String endpoint;
        private HandoffProvider2 provider;
        private GHandler _handler;
        private GJobQueue _jobQueue;
        private Runnable pollRunnable;

        public ServerWatcher(String endpoint)
        {
            this.endpoint = endpoint;
        }

        ///////////////////////////////////////////////////////////////////////
        //  Interface Functions
        ///////////////////////////////////////////////////////////////////////
        public void start(HandoffProvider2 provider, GHandler handler, GJobQueue jobQueue)
        {
            this.provider = provider;
            this._handler = handler;
            this._jobQueue = jobQueue;
            // pollRunnable must be set before the first request, because scheduleNextPoll does
            // nothing without it.
            pollRunnable = new PollTask(Helpers.wrapThis(this));

            //  Execute the initial request to the server
            enqueueRequest();
        }

        public void stop()
        {
            // Cancels a pending poll. Clearing provider and _jobQueue also makes late job
            // callbacks and an already running PollTask do nothing.
            if(pollRunnable != null) {
                _handler.cancel(pollRunnable);
                pollRunnable = null;
            }

            provider = null;
            _handler = null;
            _jobQueue = null;
        }

        ///////////////////////////////////////////////////////////////////////
        //  Non-interface Functions
        ///////////////////////////////////////////////////////////////////////
        protected void enqueueRequest()
        {
            if(_jobQueue != null) {
                _jobQueue.addJob(new FlightStatusJob(Helpers.wrapThis(this), endpoint));
            }
        }

        ///////////////////////////////////////////////////////////////////////
        //  FlightStatusListener
        ///////////////////////////////////////////////////////////////////////
        public void onFlightData(String gogoToken, GPrimitive profile, boolean started)
        {
            // Null after stop, so a reply arriving late is dropped.
            if(null != provider) {
                provider.onFlightDetected(gogoToken, profile, started);
            }
        }

        public void onFailed()
        {
            //  Reschedule the next poll cycle.
            scheduleNextPoll();
        }

        protected void scheduleNextPoll()
        {
            if(_handler != null && pollRunnable != null) {
                // Fixed delay of 10000 in the handler's unit between a failure and the next
                // request.
                _handler.postDelayed(pollRunnable, 10000L);
            }
        }

        public void locationChanged(GLocation location)
        {
        }

        /**
         *  Runnable posted on the briroto handler to enqueue the next server request.
         */
        private static class PollTask implements Runnable
        {
            private ServerWatcher watcher;

            public PollTask(ServerWatcher watcher)
            {
                this.watcher = watcher;
            }

            public void run()
            {
                // After stop, _jobQueue is null and enqueueRequest adds nothing.
                watcher.enqueueRequest();
            }
        }
    }
}
