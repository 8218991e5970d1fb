package com.briroto.enroute.android.api;

import com.briroto.android.core.CoreFactory;

/**
 * en{Route}
 *
 */
public class EnRouteConstants
{
//region Library Info

public static final int BATCH_MAXIMUM_ENDPOINTS = 16;

//endregion

//region Sessions

public static final int SESSION_STATE_UNKNOWN = 0;
/**
 * Session states are sequential ints from SESSION_STATE_UNKNOWN = 0, so a zero state reads as
 * unknown. Any new state needs an unused value.
 */
public static final int SESSION_STATE_CREATED = 1;
public static final int SESSION_STATE_STARTING = 2;
public static final int SESSION_STATE_STARTED = 3;
public static final int SESSION_STATE_COMPLETING = 4;
public static final int SESSION_STATE_COMPLETED = 5;

// reason values
public static final int SESSION_COMPLETION_REASON_UNKNOWN = 0;
/**
 * As with the logout reasons, 0 is kept for an unknown completion reason.
 */
public static final int SESSION_COMPLETION_REASON_GEOFENCE = 1;
public static final int SESSION_COMPLETION_REASON_USER_ACTION = 2;
//endregion

//region Tasks

public static final int TASK_STATE_CREATED = 1;
/**
 * Task states start at 1 and no task state is 0, so a task state of 0 matches none of these
 * constants.
 */
public static final int TASK_STATE_STARTING = 2;
public static final int TASK_STATE_STARTED = 3;
public static final int TASK_STATE_FAILED_TO_START = 4;
public static final int TASK_STATE_COMPLETED = 5;

//endregion

//region Operations

public static final int OPERATION_STATE_ACTIVE = 1;
/**
 * Operation states also start at 1, and their values differ from the task states that share a
 * name.
 */
public static final int OPERATION_STATE_COMPLETING = 2;
public static final int OPERATION_STATE_COMPLETE = 3;
public static final int OPERATION_STATE_FAILED_TO_COMPLETE = 4;

//endregion

//region Special

public static final long MINIMUM_MANUAL_ETA = (1000 * 60 * 5);                                              // Minimum ETA for a ticket when manually started.

/**
 * All three are milliseconds: check 300,000 (5 min), cutoff 3,600,000 (60 min), length 14,400,000
 * (240 min). Unlike MINIMUM_MANUAL_ETA they are int, but these products stay far below the int
 * limit.
 */
public static final int TICKET_EXTEND_CHECK = 5 * 1000 * 60;
public static final int TICKET_EXTEND_CUTOFF = 60 * 1000 * 60;
public static final int TICKET_EXTEND_LENGTH = 240 * 1000 * 60;

// pickups and tasks

public static String PHASE_PROPERTY_KEY() { return CoreFactory.createString("phase"); }
/**
 * These are methods, not fields, so each call gets its value from CoreFactory.createString.
 * Compare results by value, not by reference.
 */
public static String PHASE_PROPERTY_UNKNOWN() { return CoreFactory.createString("unknown"); }

public static String PHASE_PROPERTY_PRE() { return CoreFactory.createString("pre"); }
public static String PHASE_PROPERTY_ETA() { return CoreFactory.createString("eta"); }
public static String PHASE_PROPERTY_NEW() { return CoreFactory.createString("new"); }
public static String PHASE_PROPERTY_LIVE() { return CoreFactory.createString("live"); }
public static String PHASE_PROPERTY_ARRIVED() { return CoreFactory.createString("arrived"); }
public static String PHASE_PROPERTY_FEEDBACK() { return CoreFactory.createString("feedback"); }
public static String PHASE_PROPERTY_COMPLETING() { return CoreFactory.createString("completing"); }
public static String PHASE_PROPERTY_COMPLETED() { return CoreFactory.createString("completed"); }
public static String PHASE_PROPERTY_NOT_COMPLETED() { return CoreFactory.createString("not_completed"); }
public static String PHASE_PROPERTY_CANCELLED() { return CoreFactory.createString("cancelled"); }
public static String PHASE_PROPERTY_READY() { return CoreFactory.createString("ready"); }

/**
 * Pickup trigger strings are separate from the phase strings above and must not be mixed with
 * them.
 */
public static String PICKUP_TRIGGER_GEOFENCE() { return CoreFactory.createString("pickup_geocircle"); }
public static String PICKUP_TRIGGER_ETA() { return CoreFactory.createString("pickup_eta"); }

public static String SESSION_CONTROL_MODE_MANUAL() { return CoreFactory.createString("manual"); }
public static String SESSION_CONTROL_MODE_SHUTTLE_SERVICE() { return CoreFactory.createString("sdk_shuttle_service"); }
public static String SESSION_CONTROL_MODE_FOOD_DELIVERY() { return CoreFactory.createString("sdk_food_delivery"); }

//endregion

//region Authentication Modes

/*!
	Don't use authentication mode.  End developer will handle all session login.
*/
public static final int AUTH_MODE_NONE = 0;

/*!
	Use credentials for session login.  Session login is performed when logging in
	using the GEnRouteManager.loginWithCredentials() method instead of .loginWithToken() method.
*/
public static final int AUTH_MODE_CREDENTIALS = 1;

/*!
	Use token authentication for session login.  Session login happens automatically
	when calling start after calling the loginWithToken() method.
*/
public static final int AUTH_MODE_TOKEN = 2;

//endregion

//region Logout Reasons

public static final int LOGOUT_REASON_UNKNOWN = 0;                                              // Unknown why logged out.
/**
 * These are the values passed to GEnRouteManager.logout(int). The unknown reason stays 0, as in
 * the other reason sets.
 */
public static final int LOGOUT_REASON_USER_ACTION = 1;                                          // User performed logout action.
public static final int LOGOUT_REASON_OLD_VERSION = 2;                                          // Logged out due to SDK version being too old.  API no longer matches what the SDK does.
public static final int LOGOUT_REASON_INVALID_CREDENTIALS = 3;                                  // Credentials are no longer valid.  The authentication server is not allowing you to proceed.
public static final int LOGOUT_REASON_INVALID_TOKEN = 4;                                        // Token is not valid or has expired.  Logging out so you can re-log back in.
public static final int LOGOUT_REASON_LOCATION_SERVICES_UNAVAILABLE = 5;                        // Location services are unavailable.
public static final int LOGOUT_REASON_SERVER_ERROR = 6;                                         // Unable to authenticate with the server.  Server could be down, or other connectivity errors.

//endregion

//region Diagnostics Info

public static final int DIAGNOSTICS_COLLECTOR_MAX_CAPACITY = 200;                               // Maximum number of items allowed in the diagnostics collector queue.
public static final int DIAGNOSTICS_COLLECTOR_UPLOAD_DELAY_MS = 5000;				            // Delay in milliseconds before uploading diagnostics data.

//endregion

//region Insertion Index Special Values

/*!
	Special insertion index value to place the new item after the last one.
*/
public static final int INDEX_AFTER = -1;

/*!
	Special insertion index value to place the new item before the first one.
*/
public static final int INDEX_BEFORE = -2;

//endregion

}
