/*
 * Converts domain objects such as places, locations, agents, tickets, tracks, sessions and tasks
 * into trees of GPrimitive values built by CoreFactory. valueToPrimitive(Object, options) is the
 * one dispatcher: it tests the value's runtime type in a fixed order and hands it to the matching
 * parse method. Each parse method creates an object primitive and fills it key by key, calling
 * valueToPrimitive again on each getter's result, so nested objects, arrays and lists become
 * nested primitives. Primitive booleans, longs and doubles go to overloads that wrap them
 * directly. An optional options primitive carries flags, but it is passed on only in a task's
 * ticket, a ticket's track and a pickup's customerTicket; every other nested call drops it.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.api.GCardMessage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;

import java.util.List;

/**
 * All methods are static and the class has no fields, so encoding keeps no state between calls and
 * needs no instance.
 */
public class ObjectEncoder implements GCommon
{
    /**
     * Shortcut with no options, so neither the ticket_light nor the truncate_locations flag can
     * take effect anywhere in the tree it builds.
     */
    public static GPrimitive valueToPrimitive(Object value)
    {
        return valueToPrimitive(value, null);
    }

    /**
     * The branch order decides the result when a value matches more than one type, because the
     * first matching instanceof test wins. A null value fails every instanceof test and falls
     * through to the final return. The same happens to any type not listed, such as a boxed
     * Integer, Double or Boolean passed as Object. The options argument reaches only the task,
     * ticket, track and pickup encoders.
     */
    public static GPrimitive valueToPrimitive(Object value, GPrimitive options)
    {
        if (value instanceof GPlace)
        {
            return parsePlace((GPlace)value);
        }
        else if (value instanceof GLocation)
        {
            return parseLocation((GLocation)value);
        }
        else if (value instanceof GAgent)
        {
            return parseAgent((GAgent)value);
        }
        else if (value instanceof GGlobalConfig)
        {
            return parseGlobalConfig((GGlobalConfig)value);
        }
        else if (value instanceof GInvite)
        {
            return parseInvite((GInvite)value);
        }
        else if (value instanceof GLatLng)
        {
            return parseLatLng((GLatLng)value);
        }
        else if (value instanceof GOperation)
        {
            return parseOperation((GOperation)value);
        }
        else if (value instanceof GOrganization)
        {
            return parseOrganization((GOrganization)value);
        }
        else if (value instanceof GOrgConfig)
        {
            return parseOrgConfig((GOrgConfig)value);
        }
        else if (value instanceof GSession)
        {
            return parseSession((GSession)value);
        }
        else if (value instanceof GTask)
        {
            return parseTask((GTask)value, options);
        }
        else if (value instanceof GTicket)
        {
            return parseTicket((GTicket)value, options);
        }
        else if (value instanceof GTrack)
        {
            return parseTrack((GTrack)value, options);
        }
        else if (value instanceof GCardMessage)
        {
            return parseCardMessage((GCardMessage)value);
        }
        else if (value instanceof GPickup)
        {
            return parsePickup((GPickup)value, options);
        }
        else if (value instanceof GPrimitive)
        {
            // An existing primitive is returned as the same object, not rebuilt, so a tree can
            // embed primitives prepared elsewhere.
            return (GPrimitive)value;
        }
        else if (value instanceof GArray)
        {
            // GArray is tested before List, so a value that is both is encoded by parseArray.
            return parseArray((GArray)value);
        }
        else if (value instanceof List)
        {
            return parseList((GList)value);
        }
        else if (value instanceof Long)
        {
            // A boxed Long reaches this overload as an Object, so it needs this branch to be
            // unwrapped; a primitive long argument goes straight to the long overload instead.
            return parseLong((Long)value);
        }
        else if (value instanceof String)
        {
            return parseString((String)value);
        }

        // 64: null primitive
        return (CoreFactory.createPrimitive(64));
    }

    /**
     * Java picks these overloads for primitive getter results before boxing to Object, so an int
     * result widens to the long version and a float to the double version without passing through
     * the dispatcher.
     */
    public static GPrimitive valueToPrimitive(boolean value)
    {
        return CoreFactory.createPrimitive(value);
    }

    public static GPrimitive valueToPrimitive(long value)
    {
        return CoreFactory.createPrimitive(value);
    }

    public static GPrimitive valueToPrimitive(double value)
    {
        return CoreFactory.createPrimitive(value);
    }

    /**
     * Each element is encoded with the one-argument valueToPrimitive, so options given for the
     * enclosing object do not reach array items. An empty array yields an empty array primitive.
     */
    public static GPrimitive parseArray(GArray value)
    {
        // 1: array primitive
        GPrimitive p = CoreFactory.createPrimitive(1);
        for (Object item : value)
        {
            p.put(valueToPrimitive(item));
        }
        return p;
    }

    /**
     * Builds the same array primitive as parseArray, item by item and in iteration order; options
     * are dropped here too, so for example the tasks of a session are encoded without flags.
     */
    public static GPrimitive parseList(GList value) {
        GPrimitive p = CoreFactory.createPrimitive(1);
        for (Object item : value)
        {
            p.put(valueToPrimitive(item));
        }
        return p;
    }

    /**
     * Only reached from the dispatcher after an instanceof check, so value is never null on that
     * path; a direct call with null would throw on longValue().
     */
    public static GPrimitive parseLong(Long value)
    {
        return CoreFactory.createPrimitive(value.longValue());
    }

    public static GPrimitive parseString(String value)
    {
        return CoreFactory.createPrimitive(value);
    }

    /**
     * Every object encoder follows the same pattern: one object primitive, one put per getter,
     * each value encoded recursively. Keys are fixed strings, so renaming one changes the encoded
     * form seen by readers of these primitives.
     */
    public static GPrimitive parsePlace(GPlace value)
    {
        // 2: object primitive
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("name", valueToPrimitive(value.getName()));
        p.put("latitude", valueToPrimitive(value.getLatitude()));
        p.put("longitude", valueToPrimitive(value.getLongitude()));
        // The E6 keys are stored beside the plain latitude and longitude, so both forms appear in
        // the output; the same pairing is repeated for locations and LatLng values.
        p.put("latitudeE6", valueToPrimitive(value.getLatitudeE6()));
        p.put("longitudeE6", valueToPrimitive(value.getLongitudeE6()));
        return p;
    }

    /**
     * Encodes the same four coordinate keys as parsePlace and parseLatLng, plus provider,
     * altitude, bearing, speed, both accuracies and time.
     */
    public static GPrimitive parseLocation(GLocation value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("provider", valueToPrimitive(value.getProvider()));
        p.put("altitude", valueToPrimitive(value.getAltitude()));
        p.put("bearing", valueToPrimitive(value.getBearing()));
        p.put("speed", valueToPrimitive(value.getSpeed()));
        p.put("hAccuracy", valueToPrimitive(value.getHAccuracy()));
        p.put("vAccuracy", valueToPrimitive(value.getVAccuracy()));
        p.put("time", valueToPrimitive(value.getTime()));
        p.put("latitude", valueToPrimitive(value.getLatitude()));
        p.put("longitude", valueToPrimitive(value.getLongitude()));
        p.put("latitudeE6", valueToPrimitive(value.getLatitudeE6()));
        p.put("longitudeE6", valueToPrimitive(value.getLongitudeE6()));
        return p;
    }

    /**
     * Roles and tags go through the dispatcher, so they become array primitives if they are GArray
     * or List values, and otherwise fall to whatever branch their type matches.
     */
    public static GPrimitive parseAgent(GAgent value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("id", valueToPrimitive(value.getId()));
        p.put("brirotoUsername", valueToPrimitive(value.getBrirotoUsername()));
        p.put("brirotoAvatarUrl", valueToPrimitive(value.getBrirotoAvatarUrl()));
        p.put("name", valueToPrimitive(value.getName()));
        p.put("email", valueToPrimitive(value.getEmail()));
        p.put("roles", valueToPrimitive(value.getRoles()));
        p.put("tags", valueToPrimitive(value.getTags()));
        return p;
    }

    /**
     * A single-key object; further GGlobalConfig fields would need a put here to appear in the
     * output.
     */
    public static GPrimitive parseGlobalConfig(GGlobalConfig value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("minSdkBuild", valueToPrimitive(value.getMinSdkBuild()));
        return p;
    }

    /**
     * Boolean getters such as isVisible and isCreateOnly resolve to the boolean overload if they
     * return primitive booleans. requestTicket is encoded without options, so a ticket nested here
     * is always encoded in full form.
     */
    public static GPrimitive parseInvite(GInvite value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("type", valueToPrimitive(value.getType()));
        p.put("subtype", valueToPrimitive(value.getSubtype()));
        p.put("name", valueToPrimitive(value.getName()));
        p.put("address", valueToPrimitive(value.getAddress()));
        p.put("brand", valueToPrimitive(value.getBrand()));
        p.put("visible", valueToPrimitive(value.isVisible()));
        p.put("createOnly", valueToPrimitive(value.isCreateOnly()));
        p.put("code", valueToPrimitive(value.getCode()));
        p.put("reference", valueToPrimitive(value.getReference()));
        p.put("url", valueToPrimitive(value.getUrl()));
        p.put("state", valueToPrimitive(value.getState()));
        p.put("createdTime", valueToPrimitive(value.getCreatedTime()));
        p.put("lastViewTime", valueToPrimitive(value.getLastViewTime()));
        p.put("viewers", valueToPrimitive(value.getViewers()));
        p.put("viewing", valueToPrimitive(value.getViewing()));
        p.put("text", valueToPrimitive(value.getText()));
        p.put("requestTicket", valueToPrimitive(value.getRequestTicket()));
        p.put("error", valueToPrimitive(value.getError()));
        return p;
    }

    public static GPrimitive parseLatLng(GLatLng value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("latitude", valueToPrimitive(value.getLatitude()));
        p.put("longitude", valueToPrimitive(value.getLongitude()));
        p.put("latitudeE6", valueToPrimitive(value.getLatitudeE6()));
        p.put("longitudeE6", valueToPrimitive(value.getLongitudeE6()));
        return p;
    }

    /**
     * The nested ticket goes through the one-argument overload, so ticket_light does not apply to
     * a ticket reached through an operation, unlike one reached through a task.
     */
    public static GPrimitive parseOperation(GOperation value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("state", valueToPrimitive(value.getState()));
        p.put("id", valueToPrimitive(value.getId()));
        p.put("startTime", valueToPrimitive(value.getStartTime()));
        p.put("ticketId", valueToPrimitive(value.getTicketId()));
        p.put("inviteUrl", valueToPrimitive(value.getInviteUrl()));
        p.put("inviteCode", valueToPrimitive(value.getInviteCode()));
        p.put("taskId", valueToPrimitive(value.getTaskId()));
        p.put("ticket", valueToPrimitive(value.getTicket()));
        p.put("ticketVisible", valueToPrimitive(value.isTicketVisible()));
        return p;
    }

    /**
     * baseLocation, globalConfig and config are encoded recursively, so an organization carries
     * its whole GGlobalConfig and GOrgConfig subtrees whenever those getters return those types.
     */
    public static GPrimitive parseOrganization(GOrganization value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("id", valueToPrimitive(value.getId()));
        p.put("name", valueToPrimitive(value.getName()));
        p.put("adminEmail", valueToPrimitive(value.getAdminEmail()));
        p.put("brirotoApiServer", valueToPrimitive(value.getBrirotoApiServer()));
        p.put("brirotoApiKey", valueToPrimitive(value.getBrirotoApiKey()));
        p.put("moderators", valueToPrimitive(value.getModerators()));
        p.put("baseLocation", valueToPrimitive(value.getBaseLocation()));
        p.put("globalConfig", valueToPrimitive(value.getGlobalConfig()));
        p.put("config", valueToPrimitive(value.getConfig()));
        return p;
    }

    /**
     * Keys mostly match getter names with the is, should or get prefix removed, but
     * areCardsEnabled and isPickupEnabled keep their prefixes as key names.
     */
    public static GPrimitive parseOrgConfig(GOrgConfig value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("brandingId", valueToPrimitive(value.getBrandingId()));
        p.put("confirmDuration", valueToPrimitive(value.shouldConfirmDuration()));
        p.put("defaultDuration", valueToPrimitive(value.getDefaultDuration()));
        p.put("autoExtend", valueToPrimitive(value.shouldAutoExtend()));
        p.put("shareSpeed", valueToPrimitive(value.shouldShareSpeed()));
        p.put("phaseSupportEnabled", valueToPrimitive(value.isPhaseSupportEnabled()));
        p.put("completionPhases", valueToPrimitive(value.getCompletionPhases()));
        p.put("sessionModeEnabled", valueToPrimitive(value.isSessionModeEnabled()));
        p.put("keepLocationAlive", valueToPrimitive(value.shouldKeepLocationAlive()));
        p.put("etaQueryPeriod", valueToPrimitive(value.getEtaQueryPeriod()));
        p.put("stopDuration", valueToPrimitive(value.getStopDuration()));
        p.put("activeSessionTimeout", valueToPrimitive(value.getActiveSessionTimeout()));
        p.put("sessionControlMode", valueToPrimitive(value.getSessionControlMode()));
        p.put("routingEnabled", valueToPrimitive(value.isRoutingEnabled()));
        p.put("routingProfile", valueToPrimitive(value.getRoutingProfile()));
        p.put("baseGeofenceRadius", valueToPrimitive(value.getBaseGeofenceRadius()));
        p.put("taskGeofenceRadius", valueToPrimitive(value.getTaskGeofenceRadius()));
        p.put("advancedXoaProfile", valueToPrimitive(value.getAdvancedXoaProfile()));
        p.put("completeArrivedTask", valueToPrimitive(value.shouldCompleteArrivedTask()));
        p.put("autoRefresh", valueToPrimitive(value.shouldAutoRefresh()));
        p.put("autoRefreshPeriod", valueToPrimitive(value.getAutoRefreshPeriod()));
        p.put("autoFinish", valueToPrimitive(value.shouldAutoFinish()));
        p.put("autoFinishDuration", valueToPrimitive(value.getAutoFinishDuration()));
        p.put("arrivalPhase", valueToPrimitive(value.getArrivalPhase()));
        p.put("finalPhase", valueToPrimitive(value.getFinalPhase()));
        p.put("voipEnabled", valueToPrimitive(value.isVoipEnabled()));
        p.put("voipProfile", valueToPrimitive(value.getVoipProfile()));
        p.put("areCardsEnabled", valueToPrimitive(value.areCardsEnabled()));
        p.put("isPickupEnabled", valueToPrimitive(value.isPickupEnabled()));
        return p;
    }

    /**
     * The activeTask and each entry of tasks are encoded with no options, so any tickets inside
     * them are always encoded in full form.
     */
    public static GPrimitive parseSession(GSession value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("id", valueToPrimitive(value.getId()));
        p.put("createdTime", valueToPrimitive(value.getCreatedTime()));
        p.put("description", valueToPrimitive(value.getDescription()));
        p.put("tasks", valueToPrimitive(value.getTasks()));
        p.put("activeTask", valueToPrimitive(value.getActiveTask()));
        p.put("activeTaskIndex", valueToPrimitive(value.getActiveTaskIndex()));
        p.put("state", valueToPrimitive(value.getState()));
        p.put("startTime", valueToPrimitive(value.getStartTime()));
        p.put("orgId", valueToPrimitive(value.getOrgId()));
        p.put("agentId", valueToPrimitive(value.getAgentId()));
        p.put("operationId", valueToPrimitive(value.getOperationId()));
        p.put("operation", valueToPrimitive(value.getOperation()));
        p.put("completionReason", valueToPrimitive(value.getCompletionReason()));
        return p;
    }

    /**
     * Only the ticket field receives options; the operation and other nested fields are encoded
     * without them.
     */
    public static GPrimitive parseTask(GTask value, GPrimitive options)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("state", valueToPrimitive(value.getState()));
        p.put("id", valueToPrimitive(value.getId()));
        p.put("operation", valueToPrimitive(value.getOperation()));
        p.put("description", valueToPrimitive(value.getDescription()));
        p.put("dueTime", valueToPrimitive(value.getDueTime()));
        p.put("ticket", valueToPrimitive(value.getTicket(), options));
        p.put("phase", valueToPrimitive(value.getPhase()));
        p.put("foreignId", valueToPrimitive(value.getForeignId()));
        p.put("metadata", valueToPrimitive(value.getMetadata()));
        p.put("cardId", valueToPrimitive(value.getCardId()));
        return p;
    }

    /**
     * The flag is tested by presence only: any non-null value under ticket_light, even one meaning
     * false, selects the light form.
     */
    public static GPrimitive parseTicket(GTicket value, GPrimitive options)
    {
        if ((options != null) && (options.get("ticket_light") != null))
        {
            // The same options object goes to the light encoder, so truncate_locations can still
            // shorten the track of a light ticket.
            return parseTicketLight(value, options);
        }
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("id", valueToPrimitive(value.getId()));
        p.put("watching", valueToPrimitive(value.isWatching()));
        p.put("mine", valueToPrimitive(value.isMine()));
        p.put("sibling", valueToPrimitive(value.isSibling()));
        p.put("visibility", valueToPrimitive(value.getVisibility()));
        p.put("visible", valueToPrimitive(value.isVisible()));
        p.put("code", valueToPrimitive(value.getCode()));
        p.put("reference", valueToPrimitive(value.getReference()));
        p.put("state", valueToPrimitive(value.getState()));
        p.put("owner", valueToPrimitive(value.getOwner()));
        p.put("user", valueToPrimitive(value.getUser()));
        p.put("active", valueToPrimitive(value.isActive()));
        p.put("completed", valueToPrimitive(value.isCompleted()));
        p.put("invites", valueToPrimitive(value.getInvites()));
        p.put("duration", valueToPrimitive(value.getDuration()));
        p.put("startTime", valueToPrimitive(value.getStartTime()));
        p.put("expireTime", valueToPrimitive(value.getExpireTime()));
        p.put("message", valueToPrimitive(value.getMessage()));
        p.put("destination", valueToPrimitive(value.getDestination()));
        // Passing options here lets truncate_locations reach the track; invites, destination,
        // route and the other nested values get none.
        p.put("track", valueToPrimitive(value.getTrack(), options));
        p.put("eta", valueToPrimitive(value.getEta()));
        p.put("route", valueToPrimitive(value.getRoute()));
        p.put("travelMode", valueToPrimitive(value.getTravelMode()));
        p.put("someoneWatching", valueToPrimitive(value.isSomeoneWatching()));
        p.put("requestTicket", valueToPrimitive(value.getRequestTicket()));
        p.put("requestNoReply", valueToPrimitive(value.getRequestNoReply()));
        p.put("requestScenario", valueToPrimitive(value.getRequestScenario()));
        p.put("name", valueToPrimitive(value.getName()));
        p.put("partnerIds", valueToPrimitive(value.getPartnerIds()));
        return p;
    }

    /**
     * Keeps twelve keys of the full ticket form and drops identity, ownership, invite, message,
     * route and request fields. For example, a ticket encoded with ticket_light set has no owner
     * or invites key, but still has track and eta.
     */
    public static GPrimitive parseTicketLight(GTicket value, GPrimitive options)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("id", valueToPrimitive(value.getId()));
        p.put("visibility", valueToPrimitive(value.getVisibility()));
        p.put("visible", valueToPrimitive(value.isVisible()));
        p.put("state", valueToPrimitive(value.getState()));
        p.put("active", valueToPrimitive(value.isActive()));
        p.put("completed", valueToPrimitive(value.isCompleted()));
        p.put("duration", valueToPrimitive(value.getDuration()));
        p.put("startTime", valueToPrimitive(value.getStartTime()));
        p.put("expireTime", valueToPrimitive(value.getExpireTime()));
        p.put("destination", valueToPrimitive(value.getDestination()));
        p.put("track", valueToPrimitive(value.getTrack(), options));
        p.put("eta", valueToPrimitive(value.getEta()));
        return p;
    }

    /**
     * Like ticket_light, truncate_locations is tested by presence only, not by value.
     */
    public static GPrimitive parseTrack(GTrack value, GPrimitive options)
    {
        boolean truncate = (options != null) && (options.get("truncate_locations") != null);
        GPrimitive p = CoreFactory.createPrimitive(2);
        if (truncate)
        {
            GList locations = value.getLocations();
            // An absent or empty location list is encoded as it stands, so truncation changes
            // nothing in that case.
            if ((locations != null) && (locations.length() > 0))
            {
                GLinkedList truncList = new GLinkedList();
                // Only the last location is kept, wrapped in a new one-item GLinkedList; for
                // example a track of 50 locations is encoded with just its 50th. The track's own
                // list is not modified.
                truncList.addLast(locations.getLast());
                p.put("locations", valueToPrimitive(truncList));
            }
            else
            {
                p.put("locations", valueToPrimitive(value.getLocations()));
            }
        }
        else
        {
            p.put("locations", valueToPrimitive(value.getLocations()));
        }
        // When truncating, the newLocations key is left out entirely rather than encoded as empty.
        if (!truncate)
        {
            p.put("newLocations", valueToPrimitive(value.getNewLocations()));
        }
        // Distance is written in both modes, so a truncated track still reports the full distance
        // value.
        p.put("distance", valueToPrimitive(value.getDistance()));
        return p;
    }

    /**
     * isRead is stored under the key isRead, keeping the prefix, unlike most boolean fields in
     * this class.
     */
    public static GPrimitive parseCardMessage(GCardMessage value)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("id", valueToPrimitive(value.getId()));
        p.put("createdTime", valueToPrimitive(value.getCreatedTime()));
        p.put("text", valueToPrimitive(value.getText()));
        p.put("cardId", valueToPrimitive(value.getCardId()));
        p.put("senderMemberId", valueToPrimitive(value.getSenderMemberId()));
        p.put("senderUserId", valueToPrimitive(value.getSenderUserId()));
        p.put("senderNickname", valueToPrimitive(value.getSenderNickname()));
        p.put("senderAvatarUrl", valueToPrimitive(value.getSenderAvatarUrl()));
        p.put("isRead", valueToPrimitive(value.isRead()));
        return p;
    }

    /**
     * Only customerTicket receives options, so a pickup encoded with ticket_light gets a light
     * customer ticket, while metadata and the other fields are encoded plainly.
     */
    public static GPrimitive parsePickup(GPickup value, GPrimitive options)
    {
        GPrimitive p = CoreFactory.createPrimitive(2);
        p.put("id", valueToPrimitive(value.getId()));
        p.put("description", valueToPrimitive(value.getDescription()));
        p.put("inviteCode", valueToPrimitive(value.getInviteCode()));
        p.put("createdTime", valueToPrimitive(value.getCreatedTime()));
        p.put("dueTime", valueToPrimitive(value.getDueTime()));
        p.put("completedTime", valueToPrimitive(value.getCompletedTime()));
        p.put("arrivedTime", valueToPrimitive(value.getArrivedTime()));
        p.put("agentId", valueToPrimitive(value.getAgentId()));
        p.put("metadata", valueToPrimitive(value.getMetadata()));
        p.put("phase", valueToPrimitive(value.getPhase()));
        p.put("foreignId", valueToPrimitive(value.getForeignId()));
        p.put("cardId", valueToPrimitive(value.getCardId()));
        p.put("customerName", valueToPrimitive(value.getCustomerName()));
        p.put("customerTicket", valueToPrimitive(value.getCustomerTicket(), options));
        return p;
    }
}
