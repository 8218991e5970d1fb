/*
 * Defines the integer event codes that listeners receive, grouped by source under a LISTENER_ id.
 * Within each group every event code is a distinct power of two, so codes can be ORed into one
 * mask. The same numbers repeat across groups, so a code only has meaning together with its
 * listener id.
 */
package com.briroto.enroute.android.api;

/**
 * en{Route} events
 *
 */
public class EnRouteEvents
{
//region Events (En{Route} Manager)

public static final int LISTENER_ENROUTE_MANAGER = 1;

/**
 * Manager event bits double from 1 to 256; for example, LOGIN_COMPLETED | LOGGED_OUT gives 3, a
 * mask that matches both events.
 */
public static final int ENROUTE_MANAGER_LOGIN_COMPLETED = 1;
public static final int ENROUTE_MANAGER_LOGGED_OUT = 2;
public static final int ENROUTE_MANAGER_STARTED = 4;
public static final int ENROUTE_MANAGER_STOPPED = 8;
public static final int ENROUTE_MANAGER_SYNCED = 16;
public static final int ENROUTE_MANAGER_SHOW_NOTIFICATION = 32;
public static final int ENROUTE_MANAGER_AUTHENTICATION_NEEDED = 64;
public static final int ENROUTE_MANAGER_ORG_CONFIG_UPDATED = 128;
public static final int ENROUTE_MANAGER_SELF_AGENT_UPDATED = 256;

//endregion

//region Events (Tasks)

public static final int LISTENER_TASKS = 2;

/**
 * Task events use the eleven bits from 1 to 1024, so a mask of all of them is 2047.
 */
public static final int TASKS_TASK_LIST_CHANGED = 1;
public static final int TASKS_TASK_STARTED = 2;
public static final int TASKS_TASK_START_FAILED = 4;
public static final int TASKS_OPERATION_COMPLETED = 8;
public static final int TASKS_OPERATION_COMPLETION_FAILED = 16;
public static final int TASKS_TASK_PHASE_CHANGED = 32;
public static final int TASKS_OPERATION_TICKET_CHANGED = 64;
public static final int TASKS_TASK_METADATA_UPDATE_SUCCEEDED = 128;
public static final int TASKS_TASK_METADATA_UPDATE_FAILED = 256;
public static final int TASKS_TASK_CARD_MESSAGE_CHANGED = 512;
public static final int TASKS_TASK_CARD_MESSAGE_STATUS = 1024;

//endregion

//region Events (Sessions)

public static final int LISTENER_SESSIONS = 4;

/**
 * Session events use bits 1 to 64; value 2 here also equals TASKS_TASK_STARTED, so only the
 * listener group tells them apart.
 */
public static final int SESSIONS_SESSION_LIST_CHANGED = 1;
public static final int SESSIONS_SESSION_STARTED = 2;
public static final int SESSIONS_SESSION_START_FAILED = 4;
public static final int SESSIONS_SESSION_COMPLETED = 8;
public static final int SESSIONS_SESSION_COMPLETION_FAILED = 16;
public static final int SESSIONS_SESSION_ACTIVE_TASK_CHANGED = 32;
public static final int SESSIONS_SESSION_ACTIVE_TASK_PHASE_CHANGED = 64;

//endregion

//region Events (Pickups)

public static final int LISTENER_PICKUPS = 8;

/**
 * Pickup events use the eleven bits from 1 to 1024, the same range as the task events.
 */
public static final int PICKUPS_PICKUP_LIST_CHANGED = 1;
public static final int PICKUPS_PICKUP_ACCEPTED = 2;
public static final int PICKUPS_PICKUP_COMPLETED = 4;
public static final int PICKUPS_PICKUP_FAILED_TO_COMPLETE = 8;
public static final int PICKUPS_PICKUP_PHASE_UPDATED = 16;
public static final int PICKUPS_PICKUP_PHASE_UPDATE_FAILED = 32;
public static final int PICKUPS_PICKUP_ASSIGNED = 64;
public static final int PICKUPS_PICKUP_ASSIGN_FAILED = 128;
public static final int PICKUPS_PICKUP_CARD_MESSAGE_CHANGED = 256;
public static final int PICKUPS_PICKUP_CARD_MESSAGE_STATUS = 512;
public static final int PICKUPS_PICKUP_TICKET_AVAILABLE = 1024;

//endregion

//region Events (Agents)

public static final int LISTENER_AGENTS = 3;

/**
 * The agents group has listener id 3, which equals 1 | 2, so listener ids work as plain
 * identifiers and not as combinable bits.
 */
public static final int AGENTS_AGENT_LIST_CHANGED = 1;
public static final int AGENTS_AGENT_CREATED = 2;
public static final int AGENTS_AGENT_CREATION_FAILED = 4;
public static final int AGENTS_AGENT_UPDATED = 8;
public static final int AGENTS_AGENT_UPDATE_FAILED = 16;

//endregion

//region Events (ActiveAgents)

public static final int LISTENER_ACTIVE_AGENTS = 6;

/**
 * This group defines only two event bits, 1 and 2.
 */
public static final int ACTIVE_AGENTS_AGENT_LIST_CHANGED = 1;
public static final int ACTIVE_AGENTS_AGENT_REGISTERED = 2;

//endregion

//region Events (EtaPlanner)

public static final int LISTENER_ETA_PLANNER = 7;

/**
 * A single event, so a mask for this group is 1.
 */
public static final int ETA_PLANNER_ETAS_UPDATED = 1;

//endregion
}
