/*
 * A package-private extension of GTask, visible only inside this package. It adds setters for
 * metadata, operation, phase and state, and a merge of another GTask into this one.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

interface GTaskPrivate extends GTask {
    void merge(GTask task);
    void setMetadata(GVector<GPrimitive> value);
    void setOperation(GOperation value);
    void setPhase(String phase);
    void setState(int state);
}
