/*
 * Runs one avatar upload at a time through the job queue. uploadAvatar compresses the drawable if
 * needed, aborts any running job, marks the avatar unsynced, persists the pending flag and queues
 * an AvatarUploadJob. The job rebuilds its request from the server settings before each attempt
 * and reports back only through uploadFinished. On success the flag is cleared and the self user
 * refreshed; failure or abort only clears the job. start() must come before uploads; stop() aborts
 * the job and detaches.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Posts the encoded avatar image to users/self/avatar as image/jpeg. Only the latest image is
 * sent: a new upload aborts the one in flight. On success the self user is refreshed, which
 * brings in the avatar URL the server assigned. Config key "g.avPend" is true from the start of
 * an upload until it succeeds, so a later run can tell that the server never got the image.
 */
class AvatarUploaderImpl implements GAvatarUploader
{
    /**
     * Called on every start. The image of an upload that an earlier run left unfinished is gone,
     * so the flag is cleared and the self user is synced back to the server's avatar.
     */
    public static void prepare(GBrirotoPrivate briroto)
    {
        GConfigPrivate config = briroto.getConfigPrivate();
        // The instance comes as an argument, so this needs no start(). Without the pending flag it
        // does nothing.
        if (config.getContents().getBool(Helpers.staticString("g.avPend")))
        {
            config.getContents().put(Helpers.staticString("g.avPend"), false);
            // Saved before the sync, so the cleared flag is persisted before any reply arrives.
            config.save();
            briroto.getNotificationCenter().sync(1);
        }
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // Starts synced, since this instance has not sent anything yet.
        _synced = true;
    }

    @Override
    public void stop()
    {
        if (null != _job)
        {
            // _job is cleared here and _briroto right after, so any later uploadFinished from the
            // aborted job is ignored.
            _job.abort();
            _job = null;
        }
        _briroto = null;
    }

    /**
     * The drawable must already carry its encoded bytes or be able to compress itself.
     */
    @Override
    public boolean uploadAvatar(GDrawablePrivate drawable)
    {
        if ((null == _briroto) || (null == drawable))
        {
            return false;
        }
        // An existing buffer is used as is. Otherwise compress() must return true, and the buffer
        // is read again below.
        if ((null == drawable.getBuffer()) && !drawable.compress())
        {
            return false;
        }

        if (null != _job)
        {
            // Any uploadFinished this triggers, now or later, only clears the old _job or is
            // ignored, so the new job assigned below is the one that remains.
            _job.abort();
        }
        _job = new AvatarUploadJob(Helpers.wrapThis(this), _briroto, drawable.getBuffer());
        _synced = false;
        // The flag is written before the job is queued, so if the process dies mid-upload,
        // prepare() finds it true on the next start.
        setPending(true);
        _briroto.getJobQueue().addJob(_job);
        return true;
    }

    @Override
    public boolean isUploadingAvatar()
    {
        // True from queuing until the job succeeds, gives up after its failures, is aborted, or
        // stop() runs.
        return null != _job;
    }

    @Override
    public boolean isAvatarSynced()
    {
        return _synced;
    }

    private void uploadFinished(AvatarUploadJob job, boolean success)
    {
        // A job replaced by a newer upload, or finishing after stop, changes nothing.
        if ((job != _job) || (null == _briroto))
        {
            return;
        }
        _job = null;
        // On failure the flag stays true and _synced stays false, so isAvatarSynced still reports
        // the unsent image.
        if (success)
        {
            _synced = true;
            setPending(false);
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            userManager.refreshUser((GUserPrivate)userManager.getSelf());
        }
    }

    private void setPending(boolean pending)
    {
        // Needs _briroto. Both callers reach this only while the uploader is started.
        GConfigPrivate config = _briroto.getConfigPrivate();
        config.getContents().put(Helpers.staticString("g.avPend"), pending);
        config.save();
    }

    /**
     * Gives up after more than 5 failed attempts, like the image downloads.
     */
    private static class AvatarUploadJob extends HttpJob
    {
        public AvatarUploadJob(AvatarUploaderImpl uploader, GBrirotoPrivate briroto, byte[] buffer)
        {
            _uploader = uploader;
            _briroto = briroto;
            _buffer = buffer;
        }

        @Override
        public void onPreProcess()
        {
            // The token is read on every attempt, so a retry uses a refreshed one.
            GServerPost sp = _briroto.getServerPost();
            _httpConnection.setUrl(ApiRequest.buildUrl(sp.isSslEnabled(), sp.getBaseUrl(), new AvatarEndpoint()));
            // Method code 2 matches AvatarEndpoint.methodType.
            _httpConnection.setRequestMethod(2);
            _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("image/jpeg"));
            // Every attempt sends the same byte array, the buffer captured when the upload began.
            _httpConnection.setRequestData(_buffer, _buffer.length);
            setAuthorization(sp.getAccessToken());
        }

        @Override
        public void onProcessResponse()
        {
            if (!isSucceeded())
            {
                return;
            }

            String response = _httpConnection.getResponseDataString();
            Debug.dumpPackets(response);
            GPrimitive json = JsonSerializer.toPrimitive(response);
            // Success needs a parsable JSON reply whose result is "ok". A null parse sets _success
            // to false.
            _success = (null != json) && Helpers.safeEquals(Helpers.staticString("ok"), json.getString(Helpers.staticString("result")));
        }

        @Override
        public void onComplete()
        {
            // Called first, so the base class finishes its own handling before this job reports.
            super.onComplete();

            if (isSucceeded())
            {
                _uploader.uploadFinished(this, true);
            }
            else if (_failures > 5)
            {
                _uploader.uploadFinished(this, false);
                // uploadFinished has already cleared _job, so the uploadFinished that onAbort
                // makes is ignored.
                abort();
            }
        }

        @Override
        public void onAbort()
        {
            super.onAbort();
            // Also reached for aborts made by the uploader. uploadFinished ignores the call once
            // the job was replaced or the uploader stopped.
            _uploader.uploadFinished(this, false);
        }

        private AvatarUploaderImpl _uploader;
        private GBrirotoPrivate _briroto;
        private byte[] _buffer;
    }

    /**
     * Names the upload path, so the URL is built like every other API request.
     */
    private static class AvatarEndpoint extends ApiRequest
    {
        @Override
        public boolean url(StringBuilder url)
        {
            url.append("users/self/avatar");
            // Returns false like ApiRequest's default; buildUrl ignores the value.
            return false;
        }

        @Override
        public boolean process()
        {
            return true;
        }

        @Override
        public void cancel()
        {
        }

        @Override
        public int methodType()
        {
            return 2;
        }
    }

    private GBrirotoPrivate _briroto;
    private AvatarUploadJob _job;
    /**
     * True until an upload is queued, and true again only after one succeeds.
     */
    private boolean _synced = true;
}
