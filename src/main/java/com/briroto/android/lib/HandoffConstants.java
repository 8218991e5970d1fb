/*
 * Gathers the fixed strings of the handoff providers. Each is a static method that returns its
 * literal through Helpers.staticString, so callers never hold a bare literal. The first group
 * holds one provider's id, handoff name, network name and the two endpoints it uses; then another
 * provider's id; last the ticket handoff provider.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Provider ids, names and endpoints of the handoff providers.
 */
class HandoffConstants
{
    public static String GOGO_PROVIDER_ID() { return Helpers.staticString("gogo"); }
    public static String GOGO_HANDOFF_PROVIDER() { return Helpers.staticString("gogo_inflight"); }
    /**
     * The wifi network name by which this provider's network is recognized.
     */
    public static String GOGO_WIFI_SSID() { return Helpers.staticString("gogoinflight"); }
    public static String INFLIGHT_REST_ENDPOINT() { return Helpers.staticString("http://airborne.gogoinflight.com/flight/status"); }
    public static String BRIROTO_INFLIGHT_ENTRY_POINT() { return Helpers.staticString("https://inflight.briroto.com"); }

    public static String MOJIO_PROVIDER_ID() { return Helpers.staticString("mojio"); }

    /**
     * The ticket provider's name and id differ, while HandoffProvider uses the id as the name by
     * default.
     */
    public static String TICKET_HANDOFF_PROVIDER() { return Helpers.staticString("ticket"); }
    public static String TICKET_HANDOFF_PROVIDER_ID() { return Helpers.staticString("ticket_handoff"); }
}
