/*
 * Requests "users/self/favorites", streams the JSON reply through FavoritesResponse, and on an
 * "ok" result hands the parsed data and version to the favorites manager. The response handler is
 * created in the constructor and recreated on cancel, so each parse starts with empty fields.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class FavoritesEndpoint extends ApiRequest {
    public FavoritesEndpoint(GBrirotoPrivate briroto) {
        _briroto = briroto;
        _response = new FavoritesResponse();
        responseHandler = _response;
    }

    @Override
    public int shouldAdd(GApiEndpoint other) {
        // Another FavoritesEndpoint gets 4 and every other endpoint type gets 0.
        if (!(other instanceof FavoritesEndpoint)) {
            return 0;
        }
        return 4;
    }

    @Override
    public boolean url(StringBuilder output) {
        output.append("users/self/favorites");
        return false;
    }

    @Override
    public boolean process() {
        // Any result other than "ok" returns false without touching the favorites manager; the -1L
        // third argument is forwarded unchanged.
        if (_response.result.equals("ok")) {
            GFavoritesManagerPrivate favoritesManager = (GFavoritesManagerPrivate)_briroto.getFavoritesManager();
            favoritesManager.updateFavorites(_response.data, _response.version, -1L);
            return true;
        }
        return false;
    }

    @Override
    public void cancel() {
        // Swapping in a fresh handler discards the partial data, version and result of the aborted
        // response.
        _response = new FavoritesResponse();
        responseHandler = _response;
    }

    private GBrirotoPrivate _briroto;
    private FavoritesResponse _response;

    /**
     * startPair records the current key and, for "data" at depth 2, pushes a PrimitiveHandler so
     * the whole subtree is built into a GPrimitive. primitive picks scalar fields by depth.
     * endObject collects the built primitive and pops this handler when the top-level object
     * closes.
     */
    private static class FavoritesResponse extends JsonResponseHandler {
        public GPrimitive data;
        public String version;

        public FavoritesResponse() {
        }

        @Override
        public boolean startPair(int depth, String name) {
            currentKey = name;

            // Figure out which sub object we are decoding
            if ((2 == depth) && currentKey.equals("data")) {
                // The pushed handler takes over the events of the "data" value; it is kept in
                // _tokener so endObject can fetch the result.
                _tokener = new JsonSerializer.PrimitiveHandler(handlerStack, depth);
                handlerStack.pushHandler(_tokener);
            }

            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value) {
            // Depth 1 accepts only "result", and depth 2 accepts version, time, error and
            // error_detail, so the same names at any other depth are ignored.
            switch (depth) {
                case 1:
                    if (currentKey.equals("result")) {
                        result = value.ownString(true);
                    }
                    break;
                case 2:
                    if (currentKey.equals("version")) {
                        version = value.ownString(false);
                    }
                    else if (currentKey.equals("time")) {
                        _time = value.getLong();
                    }
                    else if (currentKey.equals("error")) {
                        error = value.ownString(true);
                    }
                    else if (currentKey.equals("error_detail")) {
                        errorDetail = value.ownString(true);
                    }
                    break;
            }
            return true;
        }

        @Override
        public boolean endObject(int depth) {
            switch (depth) {
                case 1:
                    handlerStack.popHandler();
                    break;
                case 2:
                    // Every depth-2 object end reads the handler's current result once one has
                    // been pushed; when no "data" key arrived, data stays null.
                    if (null != _tokener) {
                        data = _tokener.getPrimitive();
                    }
                    break;
            }
            return true;
        }

        private JsonSerializer.PrimitiveHandler _tokener;
    }
}
