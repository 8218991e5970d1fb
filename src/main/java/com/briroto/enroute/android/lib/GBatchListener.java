/*
 * Receives a BatchQueue's outcome, completed or failed, and a session failure carrying its token.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;

public interface GBatchListener extends GCommon {
    void batchCompleted(BatchQueue queue);
    void batchFailed(BatchQueue queue);
    void sessionFailed(String token);
}
