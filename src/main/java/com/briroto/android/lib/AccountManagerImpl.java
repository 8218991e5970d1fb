package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Runs account creation and login. At most one provider or job is active at a time; create and
 * login are refused while either is set.
 */
class AccountManagerImpl implements GAccountImportListener, GAccountListener, GAccountManager
{

    private GAccountListener accountListener;
    private GAccountProvider provider;
    private GBrirotoPrivate _briroto;
    private HttpJob job;


    /**
     * Returns null unless type is non-empty and equals the "type" field of output.
     */
    public static GEventSink createSink(GBrirotoPrivate briroto, String type, GPrimitive output)
    {
        if (Helpers.isEmpty(type) || (null == output))
        {
            return null;
        }
        if (!Helpers.safeEquals(type, output.getString(Helpers.staticString("type"))))
        {
            return null;
        }
        ConfirmationListener listener = new ConfirmationListener(briroto, type, output);
        return listener.start();
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        // cancel any active requests
        cancel();

        // can reasonably free stuff
        this.accountListener = null;
        _briroto = null;
    }

    @Override
    public void setAccountListener(GAccountListener listener)
    {
        accountListener = listener;
    }

    @Override
    public boolean create(String partnerId)
    {
        // ensure provider is not active
        if ((null != provider) || (null != job))
        {
            return false;
        }

        // check for account info (provided by import)
        GPrimitive account = _briroto.getAccountProfile();
        // An account profile supplied by import is handled on the handler. Otherwise a provider
        // that always refuses is used, which forces local creation.
        if (null != account)
        {
            GAccountProvider provider = new HandlerAccountProvider(_briroto.getHandler(), account);
            this.provider = provider;
        }
        else
        {
            this.provider = new NullAccountProvider();
        }

        // ensure that create succeeds, otherwise start local creation
        this.provider.setAccountListener(importListener());
        if (!this.provider.create(partnerId))
        {
            // The provider is cleared before the fallback starts. If the fallback fails,
            // failedToCreate then reports the failure instead of starting another fallback.
            this.provider = null;
            startFallbackJob();
        }

        // Returns true even when creation fell back to the local job.
        return true;
    }

    @Override
    public boolean login(String partnerId, String username, String password)
    {
        // ensure provider is not active
        if ((null != provider) || (null != job))
        {
            return false;
        }

        // kick off job
        startLogin(username, password);

        return true;
    }

    @Override
    public void cancel()
    {
        if (null != provider)
        {
            provider.cancel();
            provider = null;
        }
        if (null != job)
        {
            job.abort();
        }
        job = null;
    }

    /** GAccountListener **/

    @Override
    public void accountCreated(String invite, String email)
    {
        // make sure we're still valid
        if (null == _briroto)
        {
            // stop() nulls _briroto, so callbacks that arrive after stop are ignored.
            return;
        }

        // cleanup
        provider = null;
        job = null;

        // notify main listener
        if (null != accountListener)
        {
            accountListener.accountCreated(invite, email);
        }
    }

    @Override
    public void retryAccountCreate(GPrimitive output)
    {
        handleImported(output);
    }

    @Override
    public void failedToCreate(boolean critical, int type, GServerError error)
    {
        // make sure we're still valid
        if (null == _briroto)
        {
            return;
        }

        // should we go local?
        boolean wasProvider = (null != provider);

        // cleanup
        provider = null;
        job = null;

        // a non-critical provider failure falls back to local creation
        if (wasProvider)
        {
            // Only a non-critical failure from a provider falls back to local creation. Critical
            // failures and failures of the local job reach the listener. failedToImport also
            // arrives here.
            if (!critical)
            {
                startFallbackJob();
                return;
            }
        }

        // notify main listener
        if (null != accountListener)
        {
            accountListener.failedToCreate(critical, type, error);
        }
    }

    @Override
    public void loggedIn(String invite, long flags)
    {
        // make sure we're still valid
        if (null == _briroto)
        {
            return;
        }

        // clean up
        job = null;

        // notify main listener
        if (null != accountListener)
        {
            accountListener.loggedIn(invite, flags);
        }
    }

    @Override
    public void failedToLogin(int type, GServerError error)
    {
        // make sure we're still valid
        if (null == _briroto)
        {
            return;
        }

        // clean up
        job = null;

        // notify main listener
        if (null != accountListener)
        {
            accountListener.failedToLogin(type, error);
        }
    }

    /** GAccountImportListener **/

    @Override
    public void accountImported(String invite, String email)
    {
        accountCreated(invite, email);
    }

    @Override
    public void accountImported(GPrimitive output)
    {
        // make sure we're still valid
        if (null == _briroto)
        {
            return;
        }

        // cleanup
        provider = null;
        job = null;

        // process the imported output
        handleImported(output);
    }

    @Override
    public void accountImported(String id, String email, String token)
    {
        // make sure we're still valid
        if (null == _briroto)
        {
            return;
        }

        // cleanup
        provider = null;
        job = null;

        // start creation
        startImportJob(id, email, token);
    }

    @Override
    public void failedToImport(boolean critical, int type)
    {
        failedToCreate(critical, type, null);
    }

    /** Helpers */

    private void startFallbackJob()
    {
        AccountCreateRequest request = new AccountCreateRequest(_briroto, accountListenerWrapper());
        runEndpoint(request);
    }

    /**
     * output must be non-null. A missing "type", or an "account" without id or password, is
     * reported as a critical failure.
     */
    private void handleImported(GPrimitive output)
    {
        // process raw object type
        String type = output.getString(Helpers.staticString("type"));
        if (Helpers.isEmpty(type))
        {
            failedToCreate(true, 2, null);
            return;
        }

        // imported succeeded, setup for account creation
        if (type.equals("account"))
        {
            String id = output.getString(Helpers.staticString("id"));
            String password = output.getString(Helpers.staticString("password"));
            String deviceId = output.getString(Helpers.staticString("device_id"));
            if (Helpers.isEmpty(id) || Helpers.isEmpty(password))
            {
                failedToCreate(true, 2, null);
                return;
            }

            // Save the supplied device ID
            _briroto.getConfigPrivate().saveCurrentDeviceId(deviceId);

            // In this case, bypass account create API call
            accountCreated(id, password);
            return;
        }

        // create endpoint list
        GVector<GApiEndpoint> endpoints = new GVector<GApiEndpoint>();

        // prepare up front code endpoint if this is pairing flow and no code
        if (GC.LINKED_ACCOUNT_TYPE_PAIRING().equals(type) && !output.hasKey(Helpers.staticString("code")))
        {
            // In the pairing flow without a code, this endpoint runs first in the chain, ahead of
            // the create request.
            PairingEndpoint pairingEndpoint = new PairingEndpoint(_briroto, accountListenerWrapper(), output);
            endpoints.addElement(pairingEndpoint);
        }

        // actually ready to import account create request
        AccountCreateRequest request = new AccountCreateRequest(_briroto, accountListenerWrapper(), output);
        endpoints.addElement(request);

        // now, run the workflow
        runEndpoints(endpoints);
    }

    private void startImportJob(String id, String email, String token)
    {
        // create account
        AccountCreateRequest request = new AccountCreateRequest(_briroto, accountListenerWrapper(), id, email, token);
        runEndpoint(request);
    }

    private void startLogin(String email, String password)
    {
        LoginRequest request = new LoginRequest(_briroto, email, password, accountListenerWrapper());
        runEndpoint(request);
    }

    private void runEndpoint(GApiEndpoint endpoint)
    {
        GVector<GApiEndpoint> endpoints = new GVector<GApiEndpoint>();
        endpoints.addElement(endpoint);
        runEndpoints(endpoints);
    }

    private void runEndpoints(GVector<GApiEndpoint> endpoints)
    {
        final EmptyEndpointListener endpointListener = new EmptyEndpointListener();
        EndpointChain chain = new EndpointChain(_briroto, endpointListener, endpoints);
        // Only the latest job is tracked. cancel() aborts it while it runs; the queue clears the
        // abort flag of a job that is still waiting.
        job = new AuthJob(_briroto, chain);
        _briroto.getJobQueue().addJob(job);
    }
    

    /** Local Helpers **/

    private GAccountImportListener importListener()
    {
        return (GAccountImportListener)Helpers.wrapThis(this);
    }

    private GAccountListener accountListenerWrapper()
    {
        return (GAccountListener)Helpers.wrapThis(this);
    }

    /** Helper for null case */

    private static class NullAccountProvider implements GAccountProvider
    {
        /**
         * create always returns false, which makes create() start the local fallback job.
         */
        @Override
        public void setAccountListener(GAccountImportListener listener) {}

        @Override
        public boolean create(String reference)
        {
            // provide no means for account creation
            return false;
        }

        @Override
        public void cancel() {}
    }

    /** Helper for account info handler import */

    private static class HandlerAccountProvider implements GAccountProvider
    {
        private GHandler handler;
        private GPrimitive accountData;
        private GAccountImportListener importListener;

        public HandlerAccountProvider(GHandler handler, GPrimitive accountData)
        {
            // cache handler account info
            this.handler = handler;
            this.accountData = accountData;
        }

        @Override
        public void setAccountListener(GAccountImportListener listener)
        {
            importListener = listener;
        }

        @Override
        public boolean create(String ignored)
        {
            // check for valid listener
            if (null == importListener)
            {
                return false;
            }

            // start import
            handler.post(new ImportRunnable(importListener, accountData));
            // The import runs later on the handler, so accountImported is called after create has
            // returned true.
            return true;
        }

        @Override
        public void cancel() {}
    }

    private static class ImportRunnable implements Runnable
    {
        private GAccountImportListener importListener;
        private GPrimitive accountData;

        public ImportRunnable(GAccountImportListener importListener, GPrimitive accountData)
        {
            this.importListener = importListener;
            this.accountData = accountData;
        }

        @Override
        public void run()
        {
            importListener.accountImported(accountData);
        }
    }

    /** Helper for confirmation code flows */

    private static  class ConfirmationListener implements GEventListener
    {
        private GBrirotoPrivate _briroto;
        private GEventSink sink;
        private GJobQueue jobQueue;

        private String type;
        private GPrimitive output;

        public ConfirmationListener(GBrirotoPrivate briroto, String type, GPrimitive output)
        {
            _briroto = briroto;
            this.type = type;
            this.output = output;
        }

        /**
         * Each confirmation gets its own single-threaded job queue, which is stopped when either
         * event flag arrives.
         */
        public GEventSink start()
        {
            // create sink and response handler
            sink = new ConfirmationSink(Helpers.staticString("ConfirmationCode"));
            sink.addListener(Helpers.wrapThis(this));

            // setup job queue
            jobQueue = new ThreadedJobQueue( _briroto.getHandler() );
            jobQueue.start(1);
            jobQueue.setActive(true);

            // connection settings for the auth server
            final boolean sslEnabled = _briroto.getServerPost().isSslEnabled();
            final String authServer = UrlParser.prepareAuthUrlServer(_briroto.getBaseUrl());

            // setup job
            LinkedAccountConfirmRequest job = new LinkedAccountConfirmRequest(_briroto, sink, type, output);
            ApiRequestJob requestJob = new ApiRequestJob(sslEnabled, authServer, job);
            jobQueue.addJob(requestJob);

            return sink;
        }

        /** Events **/

        @Override
        public void eventsOccurred(GBriroto briroto, int oh, int type, Object objOrException)
        {
            // must be the right object and have the right type
            if (20 != oh)
            {
                return;
            }

            // either flag shuts down the queue
            if ((type & 1) != 0)
            {
                stopQueue();
            }

            else if ((type & 2) != 0)
            {
                stopQueue();
            }
        }

        /** Helpers **/

        private void stopQueue()
        {
            // Removing the listeners stops further events from reaching this object.
            jobQueue.stop(false);
            jobQueue = null;
            CommonSink.removeAllListeners(sink);
            sink = null;
        }
    }

    /** Auth job for creation and login **/

    private static class AuthJob extends BatchRequestJob
    {
        public AuthJob(GBrirotoPrivate briroto, EndpointChain chain)
        {
            // send requests to the auth server
            super(briroto, chain);
            // Replaces the base URL set by the superclass with the auth server URL.
            baseUrl = UrlParser.prepareAuthUrlServer(briroto.getBaseUrl());
            _backOffPolicy.setMultiplier(AuthJob.getMultiplier());
        }

        public static double getMultiplier()
        {
            return 2.5;
        }
    }

    /** Empty endpoint listener */

    private static class EmptyEndpointListener implements EndpointListener
    {
        @Override
        public void endpointSucceeded(EndpointChain chain)
        {
        }

        @Override
        public void endpointFailed(EndpointChain chain)
        {
        }

        @Override
        public void endpointAborted(String reason)
        {
        }
    }
}
