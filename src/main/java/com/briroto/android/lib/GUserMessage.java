/*
 * Declares the pair of a sending user and the data row that user pushed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;

/**
 * A data row that a user pushed to this device (push type n_data_value).
 */
public interface GUserMessage extends GCommon
{
    GUser getUser();
    GDataRow getMessage();
}
