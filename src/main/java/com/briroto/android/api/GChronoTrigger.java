/*
 * A trigger whose one added accessor returns its time as a long.
 */
package com.briroto.android.api;

public interface GChronoTrigger extends GTrigger
{
    long getTime();
}
