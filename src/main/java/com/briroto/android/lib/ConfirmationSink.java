/*
 * An event sink that differs from CommonSink only in the name it gets; the no-argument constructor
 * names it Confirmation.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.hal.Helpers;

/**
 * The sink handed back for a request whose outcome arrives later, such as a decoded invite or a
 * confirmed account. Events reach its listeners on the thread that fires them.
 */
class ConfirmationSink extends CommonSink implements GEventSink
{
    public ConfirmationSink()
    {
        this(Helpers.staticString("Confirmation"));
    }

    public ConfirmationSink(String name)
    {
        super(name);
    }
}
