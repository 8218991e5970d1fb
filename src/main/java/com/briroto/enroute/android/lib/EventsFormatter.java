package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Helpers;

public class EventsFormatter {
    /**
     * Builds one log line from a listener type and its event bit mask. Known bits for the type
     * become names, lowest bit first, each followed by a space. E.g. type 3, whatValue 0x9 gives
     * "[LISTENER_AGENTS] AGENTS_AGENT_LIST_CHANGED AGENTS_AGENT_UPDATED ". With type 0, mask 0 and
     * both extras null the result is "".
     */
    public static String format(int type, int whatValue, Object extra1, Object extra2) {
        // Working copy: each recognised bit is cleared below, so whatever is left at the end is
        // bits this method has no name for.
        int masks = whatValue;
        String message = "";
        // Each type has its own bit numbering, so 0x1 means a different event in every branch.
        // Type 5 and any other unlisted type get no prefix, and their whole mask falls through to
        // the EVENTS_ suffix.
        if (1 == type) {
            message += "[LISTENER_ENROUTE_MANAGER] ";
            if ((masks & 0x1) != 0) {
                message += "ENROUTE_MANAGER_LOGIN_COMPLETED ";
                // Clearing the bit keeps it from being reported again as unknown at the end.
                masks &= ~0x1;
            }
            if ((masks & 0x2) != 0) {
                message += "ENROUTE_MANAGER_LOGGED_OUT ";
                masks &= ~0x2;
            }
            if ((masks & 0x4) != 0) {
                message += "ENROUTE_MANAGER_STARTED ";
                masks &= ~0x4;
            }
            if ((masks & 0x8) != 0) {
                message += "ENROUTE_MANAGER_STOPPED ";
                masks &= ~0x8;
            }
            if ((masks & 0x10) != 0) {
                message += "ENROUTE_MANAGER_SYNCED ";
                masks &= ~0x10;
            }
            if ((masks & 0x20) != 0) {
                message += "ENROUTE_MANAGER_SHOW_NOTIFICATION ";
                masks &= ~0x20;
            }
            if ((masks & 0x40) != 0) {
                message += "ENROUTE_MANAGER_AUTHENTICATION_NEEDED ";
                masks &= ~0x40;
            }
            if ((masks & 0x80) != 0) {
                message += "ENROUTE_MANAGER_ORG_CONFIG_UPDATED ";
                masks &= ~0x80;
            }
            if ((masks & 0x100) != 0) {
                message += "ENROUTE_MANAGER_SELF_AGENT_UPDATED ";
                masks &= ~0x100;
            }
        } else if (2 == type) {
            message += "[LISTENER_TASKS] ";
            if ((masks & 0x1) != 0) {
                message += "TASKS_TASK_LIST_CHANGED ";
                masks &= ~0x1;
            }
            if ((masks & 0x2) != 0) {
                message += "TASKS_TASK_STARTED ";
                masks &= ~0x2;
            }
            if ((masks & 0x4) != 0) {
                message += "TASKS_TASK_START_FAILED ";
                masks &= ~0x4;
            }
            if ((masks & 0x8) != 0) {
                message += "TASKS_OPERATION_COMPLETED ";
                masks &= ~0x8;
            }
            if ((masks & 0x10) != 0) {
                message += "TASKS_OPERATION_COMPLETION_FAILED ";
                masks &= ~0x10;
            }
            if ((masks & 0x20) != 0) {
                message += "TASKS_TASK_PHASE_CHANGED ";
                masks &= ~0x20;
            }
            if ((masks & 0x40) != 0) {
                message += "TASKS_OPERATION_TICKET_CHANGED ";
                masks &= ~0x40;
            }
            if ((masks & 0x80) != 0) {
                message += "TASKS_TASK_METADATA_UPDATE_SUCCEEDED ";
                masks &= ~0x80;
            }
            if ((masks & 0x100) != 0) {
                message += "TASKS_TASK_METADATA_UPDATE_FAILED ";
                masks &= ~0x100;
            }
            if ((masks & 0x200) != 0) {
                message += "TASKS_TASK_CARD_MESSAGE_CHANGED ";
                masks &= ~0x200;
            }
            if ((masks & 0x400) != 0) {
                message += "TASKS_TASK_CARD_MESSAGE_STATUS ";
                masks &= ~0x400;
            }
        } else if (3 == type) {
            message += "[LISTENER_AGENTS] ";
            if ((masks & 0x1) != 0) {
                message += "AGENTS_AGENT_LIST_CHANGED ";
                masks &= ~0x1;
            }
            if ((masks & 0x2) != 0) {
                message += "AGENTS_AGENT_CREATED ";
                masks &= ~0x2;
            }
            if ((masks & 0x4) != 0) {
                message += "AGENTS_AGENT_CREATION_FAILED ";
                masks &= ~0x4;
            }
            if ((masks & 0x8) != 0) {
                message += "AGENTS_AGENT_UPDATED ";
                masks &= ~0x8;
            }
            if ((masks & 0x10) != 0) {
                message += "AGENTS_AGENT_UPDATE_FAILED ";
                masks &= ~0x10;
            }
        } else if (4 == type) {
            message += "[LISTENER_SESSIONS] ";
            if ((masks & 0x1) != 0) {
                message += "SESSIONS_SESSION_LIST_CHANGED ";
                masks &= ~0x1;
            }
            if ((masks & 0x2) != 0) {
                message += "SESSIONS_SESSION_STARTED ";
                masks &= ~0x2;
            }
            if ((masks & 0x4) != 0) {
                message += "SESSIONS_SESSION_START_FAILED ";
                masks &= ~0x4;
            }
            if ((masks & 0x8) != 0) {
                message += "SESSIONS_SESSION_COMPLETED ";
                masks &= ~0x8;
            }
            if ((masks & 0x10) != 0) {
                message += "SESSIONS_SESSION_COMPLETION_FAILED ";
                masks &= ~0x10;
            }
            if ((masks & 0x20) != 0) {
                message += "SESSIONS_SESSION_ACTIVE_TASK_CHANGED ";
                masks &= ~0x20;
            }
            if ((masks & 0x40) != 0) {
                message += "SESSIONS_SESSION_ACTIVE_TASK_PHASE_CHANGED ";
                masks &= ~0x40;
            }
        } else if (6 == type) {
            message += "[LISTENER_ACTIVE_AGENTS] ";
            if ((masks & 0x1) != 0) {
                message += "ACTIVE_AGENTS_AGENT_LIST_CHANGED ";
                masks &= ~0x1;
            }
            if ((masks & 0x2) != 0) {
                message += "ACTIVE_AGENTS_AGENT_REGISTERED ";
                masks &= ~0x2;
            }
        } else if (7 == type) {
            message += "[LISTENER_ETA_PLANNER] ";
            // Only 0x1 is named here, so type 7 with 0x3 yields ETA_PLANNER_ETAS_UPDATED plus an
            // EVENTS_ entry for the remaining 0x2.
            if ((masks & 0x1) != 0) {
                message += "ETA_PLANNER_ETAS_UPDATED ";
                masks &= ~0x1;
            }
        } else if (8 == type) {
            message += "[LISTENER_PICKUPS] ";
            if ((masks & 0x1) != 0) {
                message += "PICKUPS_PICKUP_LIST_CHANGED ";
                masks &= ~0x1;
            }
            if ((masks & 0x2) != 0) {
                message += "PICKUPS_PICKUP_ACCEPTED ";
                masks &= ~0x2;
            }
            if ((masks & 0x4) != 0) {
                message += "PICKUPS_PICKUP_COMPLETED ";
                masks &= ~0x4;
            }
            if ((masks & 0x8) != 0) {
                message += "PICKUPS_PICKUP_FAILED_TO_COMPLETE ";
                masks &= ~0x8;
            }
            if ((masks & 0x10) != 0) {
                message += "PICKUPS_PICKUP_PHASE_UPDATED ";
                masks &= ~0x10;
            }
            if ((masks & 0x20) != 0) {
                message += "PICKUPS_PICKUP_PHASE_UPDATE_FAILED ";
                masks &= ~0x20;
            }
            if ((masks & 0x40) != 0) {
                message += "PICKUPS_PICKUP_ASSIGNED ";
                masks &= ~0x40;
            }
            if ((masks & 0x80) != 0) {
                message += "PICKUPS_PICKUP_ASSIGN_FAILED ";
                masks &= ~0x80;
            }
            if ((masks & 0x100) != 0) {
                message += "PICKUPS_PICKUP_CARD_MESSAGE_CHANGED ";
                masks &= ~0x100;
            }
            if ((masks & 0x200) != 0) {
                message += "PICKUPS_PICKUP_CARD_MESSAGE_STATUS ";
                masks &= ~0x200;
            }
            if ((masks & 0x400) != 0) {
                message += "PICKUPS_PICKUP_TICKET_AVAILABLE ";
                masks &= ~0x400;
            }
        }

        // Reports leftover bits as a single combined value, not one entry per bit. A negative
        // whatValue always reaches here, because no branch clears the sign bit.
        if (0 != masks) message += "EVENTS_" + identity(Helpers.toString(masks)) + " ";
        // Extras are appended only when non-null, each in braces, extra1 before extra2.
        if (null != extra1) message += "{" + identity(extra1.toString()) + "} ";
        if (null != extra2) message += "{" + identity(extra2.toString()) + "} ";
        return message;
    }

    /**
     * Returns its argument unchanged. Every dynamic piece of the message goes through it.
     */
    public static String identity(String s) {
        return s;
    }
}
