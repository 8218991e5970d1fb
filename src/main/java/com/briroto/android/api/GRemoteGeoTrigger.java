/*
 * Joins GRemoteTrigger and GGeoTrigger into one type and adds no members of its own.
 */
package com.briroto.android.api;

public interface GRemoteGeoTrigger extends GRemoteTrigger, GGeoTrigger
{
}
