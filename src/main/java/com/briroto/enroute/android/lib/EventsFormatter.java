/*
 * Turns an event notification, given as a listener type, a bit mask of event flags and two
 * optional extras, into one line of readable text. The listener type picks one group of
 * EnRouteEvents flag constants. Each set flag of that group is named in a fixed order and cleared
 * from a working copy of the mask. Bits left over are printed in raw form, then any non-null
 * extras in braces, and every piece ends with a space. The class keeps no state between calls.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.EnRouteEvents;

public class EventsFormatter {
    /**
     * Builds the text in four steps: the group tag with the names of its set flags, then the
     * leftover bits, then extra1, then extra2. It returns an empty string when type matches no
     * group, whatValue is 0 and both extras are null; otherwise the result ends with a space.
     * Example: type LISTENER_ETA_PLANNER, whatValue ETA_PLANNER_ETAS_UPDATED, extra1 null and an
     * extra2 whose toString is "x" give "[LISTENER_ETA_PLANNER] ETA_PLANNER_ETAS_UPDATED {x} ".
     */
    public static String format(int type, int whatValue, Object extra1, Object extra2) {
        // Working copy of the flags. A recognised constant is cleared from it once it is named, so
        // at the end it holds only the bits that none of the group's checked constants covers.
        int masks = whatValue;
        String message = "";
        // An if/else-if chain on the listener type, so at most one group's flags are tested. Set
        // bits that no constant of the chosen group covers stay in masks. When type matches no
        // group, no tag is written and the whole mask goes to the leftover step.
        if (EnRouteEvents.LISTENER_ENROUTE_MANAGER == type) {
            message += "[LISTENER_ENROUTE_MANAGER] ";
            // Each check has the same shape. A non-zero AND with the constant means at least one
            // of its bits is set, so the name is appended and those bits are cleared, and the
            // leftover step does not report them again. Names appear in the order of these checks,
            // not in bit order.
            if ((masks & EnRouteEvents.ENROUTE_MANAGER_LOGIN_COMPLETED) != 0) {
                message += "ENROUTE_MANAGER_LOGIN_COMPLETED ";
                masks &= ~EnRouteEvents.ENROUTE_MANAGER_LOGIN_COMPLETED;
            }
            if ((masks & EnRouteEvents.ENROUTE_MANAGER_LOGGED_OUT) != 0) {
                message += "ENROUTE_MANAGER_LOGGED_OUT ";
                masks &= ~EnRouteEvents.ENROUTE_MANAGER_LOGGED_OUT;
            }
            if ((masks & EnRouteEvents.ENROUTE_MANAGER_STARTED) != 0) {
                message += "ENROUTE_MANAGER_STARTED ";
                masks &= ~EnRouteEvents.ENROUTE_MANAGER_STARTED;
            }
            if ((masks & EnRouteEvents.ENROUTE_MANAGER_STOPPED) != 0) {
                message += "ENROUTE_MANAGER_STOPPED ";
                masks &= ~EnRouteEvents.ENROUTE_MANAGER_STOPPED;
            }
            if ((masks & EnRouteEvents.ENROUTE_MANAGER_SYNCED) != 0) {
                message += "ENROUTE_MANAGER_SYNCED ";
                masks &= ~EnRouteEvents.ENROUTE_MANAGER_SYNCED;
            }
            if ((masks & EnRouteEvents.ENROUTE_MANAGER_SHOW_NOTIFICATION) != 0) {
                message += "ENROUTE_MANAGER_SHOW_NOTIFICATION ";
                masks &= ~EnRouteEvents.ENROUTE_MANAGER_SHOW_NOTIFICATION;
            }
            if ((masks & EnRouteEvents.ENROUTE_MANAGER_AUTHENTICATION_NEEDED) != 0) {
                message += "ENROUTE_MANAGER_AUTHENTICATION_NEEDED ";
                masks &= ~EnRouteEvents.ENROUTE_MANAGER_AUTHENTICATION_NEEDED;
            }
            if ((masks & EnRouteEvents.ENROUTE_MANAGER_ORG_CONFIG_UPDATED) != 0) {
                message += "ENROUTE_MANAGER_ORG_CONFIG_UPDATED ";
                masks &= ~EnRouteEvents.ENROUTE_MANAGER_ORG_CONFIG_UPDATED;
            }
            if ((masks & EnRouteEvents.ENROUTE_MANAGER_SELF_AGENT_UPDATED) != 0) {
                message += "ENROUTE_MANAGER_SELF_AGENT_UPDATED ";
                masks &= ~EnRouteEvents.ENROUTE_MANAGER_SELF_AGENT_UPDATED;
            }
        } else if (EnRouteEvents.LISTENER_TASKS == type) {
            // Eleven task flags are checked, in this order. For example, TASKS_TASK_STARTED |
            // TASKS_TASK_LIST_CHANGED still prints TASKS_TASK_LIST_CHANGED first.
            message += "[LISTENER_TASKS] ";
            if ((masks & EnRouteEvents.TASKS_TASK_LIST_CHANGED) != 0) {
                message += "TASKS_TASK_LIST_CHANGED ";
                masks &= ~EnRouteEvents.TASKS_TASK_LIST_CHANGED;
            }
            if ((masks & EnRouteEvents.TASKS_TASK_STARTED) != 0) {
                message += "TASKS_TASK_STARTED ";
                masks &= ~EnRouteEvents.TASKS_TASK_STARTED;
            }
            if ((masks & EnRouteEvents.TASKS_TASK_START_FAILED) != 0) {
                message += "TASKS_TASK_START_FAILED ";
                masks &= ~EnRouteEvents.TASKS_TASK_START_FAILED;
            }
            if ((masks & EnRouteEvents.TASKS_OPERATION_COMPLETED) != 0) {
                message += "TASKS_OPERATION_COMPLETED ";
                masks &= ~EnRouteEvents.TASKS_OPERATION_COMPLETED;
            }
            if ((masks & EnRouteEvents.TASKS_OPERATION_COMPLETION_FAILED) != 0) {
                message += "TASKS_OPERATION_COMPLETION_FAILED ";
                masks &= ~EnRouteEvents.TASKS_OPERATION_COMPLETION_FAILED;
            }
            if ((masks & EnRouteEvents.TASKS_TASK_PHASE_CHANGED) != 0) {
                message += "TASKS_TASK_PHASE_CHANGED ";
                masks &= ~EnRouteEvents.TASKS_TASK_PHASE_CHANGED;
            }
            if ((masks & EnRouteEvents.TASKS_OPERATION_TICKET_CHANGED) != 0) {
                message += "TASKS_OPERATION_TICKET_CHANGED ";
                masks &= ~EnRouteEvents.TASKS_OPERATION_TICKET_CHANGED;
            }
            if ((masks & EnRouteEvents.TASKS_TASK_METADATA_UPDATE_SUCCEEDED) != 0) {
                message += "TASKS_TASK_METADATA_UPDATE_SUCCEEDED ";
                masks &= ~EnRouteEvents.TASKS_TASK_METADATA_UPDATE_SUCCEEDED;
            }
            if ((masks & EnRouteEvents.TASKS_TASK_METADATA_UPDATE_FAILED) != 0) {
                message += "TASKS_TASK_METADATA_UPDATE_FAILED ";
                masks &= ~EnRouteEvents.TASKS_TASK_METADATA_UPDATE_FAILED;
            }
            if ((masks & EnRouteEvents.TASKS_TASK_CARD_MESSAGE_CHANGED) != 0) {
                message += "TASKS_TASK_CARD_MESSAGE_CHANGED ";
                masks &= ~EnRouteEvents.TASKS_TASK_CARD_MESSAGE_CHANGED;
            }
            if ((masks & EnRouteEvents.TASKS_TASK_CARD_MESSAGE_STATUS) != 0) {
                message += "TASKS_TASK_CARD_MESSAGE_STATUS ";
                masks &= ~EnRouteEvents.TASKS_TASK_CARD_MESSAGE_STATUS;
            }
        } else if (EnRouteEvents.LISTENER_AGENTS == type) {
            // Five agent flags are named here; any other set bits stay in masks and are printed
            // raw after the EVENTS_ prefix.
            message += "[LISTENER_AGENTS] ";
            if ((masks & EnRouteEvents.AGENTS_AGENT_LIST_CHANGED) != 0) {
                message += "AGENTS_AGENT_LIST_CHANGED ";
                masks &= ~EnRouteEvents.AGENTS_AGENT_LIST_CHANGED;
            }
            if ((masks & EnRouteEvents.AGENTS_AGENT_CREATED) != 0) {
                message += "AGENTS_AGENT_CREATED ";
                masks &= ~EnRouteEvents.AGENTS_AGENT_CREATED;
            }
            if ((masks & EnRouteEvents.AGENTS_AGENT_CREATION_FAILED) != 0) {
                message += "AGENTS_AGENT_CREATION_FAILED ";
                masks &= ~EnRouteEvents.AGENTS_AGENT_CREATION_FAILED;
            }
            if ((masks & EnRouteEvents.AGENTS_AGENT_UPDATED) != 0) {
                message += "AGENTS_AGENT_UPDATED ";
                masks &= ~EnRouteEvents.AGENTS_AGENT_UPDATED;
            }
            if ((masks & EnRouteEvents.AGENTS_AGENT_UPDATE_FAILED) != 0) {
                message += "AGENTS_AGENT_UPDATE_FAILED ";
                masks &= ~EnRouteEvents.AGENTS_AGENT_UPDATE_FAILED;
            }
        } else if (EnRouteEvents.LISTENER_SESSIONS == type) {
            // Seven session flags, checked from list change through active-task phase change.
            message += "[LISTENER_SESSIONS] ";
            if ((masks & EnRouteEvents.SESSIONS_SESSION_LIST_CHANGED) != 0) {
                message += "SESSIONS_SESSION_LIST_CHANGED ";
                masks &= ~EnRouteEvents.SESSIONS_SESSION_LIST_CHANGED;
            }
            if ((masks & EnRouteEvents.SESSIONS_SESSION_STARTED) != 0) {
                message += "SESSIONS_SESSION_STARTED ";
                masks &= ~EnRouteEvents.SESSIONS_SESSION_STARTED;
            }
            if ((masks & EnRouteEvents.SESSIONS_SESSION_START_FAILED) != 0) {
                message += "SESSIONS_SESSION_START_FAILED ";
                masks &= ~EnRouteEvents.SESSIONS_SESSION_START_FAILED;
            }
            if ((masks & EnRouteEvents.SESSIONS_SESSION_COMPLETED) != 0) {
                message += "SESSIONS_SESSION_COMPLETED ";
                masks &= ~EnRouteEvents.SESSIONS_SESSION_COMPLETED;
            }
            if ((masks & EnRouteEvents.SESSIONS_SESSION_COMPLETION_FAILED) != 0) {
                message += "SESSIONS_SESSION_COMPLETION_FAILED ";
                masks &= ~EnRouteEvents.SESSIONS_SESSION_COMPLETION_FAILED;
            }
            if ((masks & EnRouteEvents.SESSIONS_SESSION_ACTIVE_TASK_CHANGED) != 0) {
                message += "SESSIONS_SESSION_ACTIVE_TASK_CHANGED ";
                masks &= ~EnRouteEvents.SESSIONS_SESSION_ACTIVE_TASK_CHANGED;
            }
            if ((masks & EnRouteEvents.SESSIONS_SESSION_ACTIVE_TASK_PHASE_CHANGED) != 0) {
                message += "SESSIONS_SESSION_ACTIVE_TASK_PHASE_CHANGED ";
                masks &= ~EnRouteEvents.SESSIONS_SESSION_ACTIVE_TASK_PHASE_CHANGED;
            }
        } else if (EnRouteEvents.LISTENER_ACTIVE_AGENTS == type) {
            // Only two flags are named for this listener, and every other bit falls through to the
            // leftover step.
            message += "[LISTENER_ACTIVE_AGENTS] ";
            if ((masks & EnRouteEvents.ACTIVE_AGENTS_AGENT_LIST_CHANGED) != 0) {
                message += "ACTIVE_AGENTS_AGENT_LIST_CHANGED ";
                masks &= ~EnRouteEvents.ACTIVE_AGENTS_AGENT_LIST_CHANGED;
            }
            if ((masks & EnRouteEvents.ACTIVE_AGENTS_AGENT_REGISTERED) != 0) {
                message += "ACTIVE_AGENTS_AGENT_REGISTERED ";
                masks &= ~EnRouteEvents.ACTIVE_AGENTS_AGENT_REGISTERED;
            }
        } else if (EnRouteEvents.LISTENER_ETA_PLANNER == type) {
            // A single flag is known here. For whatValue = ETA_PLANNER_ETAS_UPDATED | B, where B
            // is a bit outside that constant, the output is the tag, the flag name, then B in raw
            // form after EVENTS_.
            message += "[LISTENER_ETA_PLANNER] ";
            if ((masks & EnRouteEvents.ETA_PLANNER_ETAS_UPDATED) != 0) {
                message += "ETA_PLANNER_ETAS_UPDATED ";
                masks &= ~EnRouteEvents.ETA_PLANNER_ETAS_UPDATED;
            }
        } else if (EnRouteEvents.LISTENER_PICKUPS == type) {
            // Eleven pickup flags, the longest group together with tasks; the checks run in this
            // order.
            message += "[LISTENER_PICKUPS] ";
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_LIST_CHANGED) != 0) {
                message += "PICKUPS_PICKUP_LIST_CHANGED ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_LIST_CHANGED;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_ACCEPTED) != 0) {
                message += "PICKUPS_PICKUP_ACCEPTED ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_ACCEPTED;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_COMPLETED) != 0) {
                message += "PICKUPS_PICKUP_COMPLETED ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_COMPLETED;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_FAILED_TO_COMPLETE) != 0) {
                message += "PICKUPS_PICKUP_FAILED_TO_COMPLETE ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_FAILED_TO_COMPLETE;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_PHASE_UPDATED) != 0) {
                message += "PICKUPS_PICKUP_PHASE_UPDATED ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_PHASE_UPDATED;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_PHASE_UPDATE_FAILED) != 0) {
                message += "PICKUPS_PICKUP_PHASE_UPDATE_FAILED ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_PHASE_UPDATE_FAILED;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_ASSIGNED) != 0) {
                message += "PICKUPS_PICKUP_ASSIGNED ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_ASSIGNED;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_ASSIGN_FAILED) != 0) {
                message += "PICKUPS_PICKUP_ASSIGN_FAILED ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_ASSIGN_FAILED;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_CARD_MESSAGE_CHANGED) != 0) {
                message += "PICKUPS_PICKUP_CARD_MESSAGE_CHANGED ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_CARD_MESSAGE_CHANGED;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_CARD_MESSAGE_STATUS) != 0) {
                message += "PICKUPS_PICKUP_CARD_MESSAGE_STATUS ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_CARD_MESSAGE_STATUS;
            }
            if ((masks & EnRouteEvents.PICKUPS_PICKUP_TICKET_AVAILABLE) != 0) {
                message += "PICKUPS_PICKUP_TICKET_AVAILABLE ";
                masks &= ~EnRouteEvents.PICKUPS_PICKUP_TICKET_AVAILABLE;
            }
        }

        // Runs for every type. It prints the bits that no checked constant covered, or the whole
        // mask when type matched no group, after an EVENTS_ prefix, with the text produced by
        // Helpers.toString. A zero remainder prints nothing, so a fully recognised mask adds no
        // EVENTS_ part.
        if (0 != masks) message += "EVENTS_" + identity(Helpers.toString(masks)) + " ";
        // A null extra is skipped rather than printed. Each non-null extra is shown with its own
        // toString inside braces, and extra1 comes before extra2. A null extra1 with a non-null
        // extra2 prints a single braced part, so the output does not show which slot it came from.
        if (null != extra1) message += "{" + identity(extra1.toString()) + "} ";
        if (null != extra2) message += "{" + identity(extra2.toString()) + "} ";
        return message;
    }

    /**
     * Returns its argument unchanged, null included, so wrapping each dynamic piece of format in
     * this call leaves the text as it is.
     */
    public static String identity(String s) {
        return s;
    }
}
