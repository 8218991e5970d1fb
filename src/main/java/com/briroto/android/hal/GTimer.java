/*
 * start begins the repeated runs and stop ends them; neither takes the task or the interval.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Runs a task repeatedly at a fixed interval until stopped.
 */
public interface GTimer extends GCommon
{
    void start();
    void stop();
}
