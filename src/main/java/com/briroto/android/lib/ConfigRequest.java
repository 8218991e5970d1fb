/*
 * Fetches the server configuration and applies it to the shared GConfigPrivate. The reply is
 * parsed as a stream: the JSON parser calls startPair, primitive and endObject on ConfigResponse
 * with the nesting level, and the handler fills its public fields by key and level. Once parsing
 * finishes, process copies those fields into the config, refreshes the debug levels and saves.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class ConfigRequest extends ApiRequest
{
    public ConfigRequest(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // The cast assumes the briroto object's config is the private implementation; any other
        // GConfig type throws ClassCastException here, at construction.
        config = (GConfigPrivate) briroto.getConfig();
        response = new ConfigResponse();
        responseHandler = response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("config");
        return false;
    }

    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        // Only the endpoint's class is tested, so every ConfigRequest gets 4 and every other
        // endpoint gets 0, whatever its state.
        if (endpoint instanceof ConfigRequest) {
            return 4;
        } else {
            return 0;
        }
    }
    
    @Override
    public boolean process()
    {
        // Nothing is written unless result is ok; a failed reply leaves the config as it was and
        // returns false.
        if (response.result.equals("ok")) {
            // Zero is the constructor default, so each of the three numeric limits is updated only
            // when the server sent a non-zero value; an explicit 0 from the server looks the same
            // as a missing key and is ignored. Two of the long values are narrowed to int for
            // their setters.
            if (0 != response.maxTicketDuration) {
                config.setMaximumTicketDuration(response.maxTicketDuration);
            }
            if (0 != response.postRatePeriod) {
                config.setPostRatePeriod((int) response.postRatePeriod);
            }
            if (0 != response.maxNicknameLength) {
                config.setMaximumNicknameLength((int) response.maxNicknameLength);
            }

            // The log URL is replaced only when the server sent a non-empty value that differs
            // from the stored one.
            if ((!Helpers.isEmpty(response.logUrl)) && (!Helpers.safeEquals(response.logUrl, config.getLogUrl()))) {
                config.setLogUrl(response.logUrl);
            }

            // Unlike the log URL, both level strings are written without a presence check; if the
            // reply had no file or debug key they are still null.
            config.setFileLevel(response.fileLevel);
            config.setDebugLevel(response.debugLevel);

            if (response.logUploadFrequency != config.getLogUploadFrequency()) {
                config.setLogUploadFrequency(response.logUploadFrequency);
            }

            // Runs after the level and upload-frequency setters so the debug levels are refreshed
            // from the new values.
            Debug.updateLevels(config);

            if (null != response.supportedServers) {
                config.setSupportedServers(response.supportedServers);
            }
            // These five flags have no presence check, so a key missing from the reply puts the
            // constructor default into the config: true, true, false, false, true.
            config.setPostRatePluggedHigh(response.postRatePluggedHigh);
            config.setAccuracyPluggedHigh(response.accuracyPluggedHigh);
            config.setPostRateStationaryLow(response.postRateStationaryLow);
            config.setAccuracyStationaryLow(response.accuracyStationaryLow);
            config.setInvitePollPushEnabled(response.invitePollPushEnabled);
            config.saveConfigVersionInfo();
            config.setConfigLabel(response.configLabel);
            
            // persist the config settings
            config.save();

            return true;
        }

        return false;
    }

    @Override
    public void cancel()
    {
        // discard response handler during cancel
        response = new ConfigResponse();
        responseHandler = response;
    }

    /**
     * currentKey holds the last pair name seen, and the level says which object the value came
     * from, so a key is used only at its expected depth: result at 1, settings at 2, log settings
     * at 3.
     */
    private static class ConfigResponse extends JsonResponseHandler
    {
        public ConfigResponse()
        {
            maxTicketDuration = 0;
            postRatePeriod = 0;
            maxNicknameLength = 0;
            logUrl = Helpers.emptyString();
            postRatePluggedHigh = true;
            accuracyPluggedHigh = true;
            postRateStationaryLow = false;
            accuracyStationaryLow = false;
            invitePollPushEnabled = true;
            logUploadFrequency = 0;
        }

        @Override
        public boolean startPair(int level, String name)
        {
            currentKey = name;
            // For invite_urls at level 2, a PrimitiveHandler is pushed on the handler stack, so
            // the whole array is collected into one GPrimitive instead of reaching primitive value
            // by value.
            if ((2 == level) && currentKey.equals("invite_urls")) {
                serializer = new JsonSerializer.PrimitiveHandler(handlerStack, level);
                handlerStack.pushHandler(serializer);
            }
            return true;
        }
        
        @Override
        public boolean primitive(int level, GJsonPrimitive value)
        {
            switch (level) {
                case 1:
                    if (currentKey.equals("result")) {
                        result = value.ownString(true);
                    }
                    break;

                case 2:
                    if (currentKey.equals("config")) {
                        configLabel = value.ownString(true);
                    } else if (currentKey.equals("max_ticket_duration")) {
                        maxTicketDuration = value.getLong();
                    } else if (currentKey.equals("post_rate_period")) {
                        postRatePeriod = value.getLong();
                    } else if (currentKey.equals("max_name_length")) {
                        maxNicknameLength = value.getLong();
                    } else if (currentKey.equals("post_rate_plugged_high")) {
                        postRatePluggedHigh = value.getBool();
                    } else if (currentKey.equals("accuracy_plugged_high")) {
                        accuracyPluggedHigh = value.getBool();
                    } else if (currentKey.equals("post_rate_stationary_low")) {
                        postRateStationaryLow = value.getBool();
                    } else if (currentKey.equals("accuracy_stationary_low")) {
                        accuracyStationaryLow = value.getBool();
                    } else if (currentKey.equals("invite_poll_push_enabled")) {
                        invitePollPushEnabled = value.getBool();
                    } else if (currentKey.equals("time")) {
                        _time = value.getLong();
                    } else if (currentKey.equals("error")) {
                        error = value.ownString(true);
                    } else if (currentKey.equals("error_detail")) {
                        errorDetail = value.ownString(true);
                    }
                    break;

                // Level 3 keys are matched by name alone, without checking which level-2 object
                // encloses them.
                case 3:
                    if (currentKey.equals("url")) {
                        logUrl = value.ownString(true);
                    } else if (currentKey.equals("file")) {
                        fileLevel = value.ownString(true);
                    } else if (currentKey.equals("debug")) {
                        debugLevel = value.ownString(true);
                    } else if (currentKey.equals("upload_frequency")) {
                        logUploadFrequency = value.getLong();
                    }
                    break;
            }

            return true;
        }

        @Override
        public boolean endObject(int level)
        {
            switch (level) {
                case 1:
                    // The top-level object has closed, so this handler removes itself from the
                    // stack.
                    handlerStack.popHandler();
                    break;

                case 2:
                    // A captured invite_urls array becomes the keys of supportedServers, each
                    // mapped to 0; for example ["a", "b"] yields {a: 0, b: 0}.
                    if (null != serializer) {
                        supportedServers = new Primitive(2);
                        GPrimitive invite_urls = serializer.getPrimitive();
                        int count = invite_urls.size();
                        for (int i = 0; i < count; ++i) {
                            String name = invite_urls.getString(i);
                            supportedServers.put(name, 0L);
                        }
                    }
                    break;
            }

            return true;
        }

        public long maxTicketDuration;
        public long postRatePeriod;
        public long maxNicknameLength;
        public String logUrl;
        public long logUploadFrequency;
        public String fileLevel;
        public String debugLevel;
        private JsonSerializer.PrimitiveHandler serializer;
        public GPrimitive supportedServers;
        public boolean postRatePluggedHigh;
        public boolean accuracyPluggedHigh;
        public boolean postRateStationaryLow;
        public boolean accuracyStationaryLow;
        public boolean invitePollPushEnabled;
        public String configLabel;
    }

    private ConfigResponse response;
    private GConfigPrivate config;
    private GBrirotoPrivate _briroto;
}
