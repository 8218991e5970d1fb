/*
 * Reaches Android APIs by name through reflection, so the code loads and runs where a class or
 * method is missing. Most lookups run anew on each call and turn any failure into null, false or
 * an empty list; _SmsManager instead caches its Method objects once Load succeeds, and its other
 * calls depend on that. The _SmsManager and _SmsMessage calls let exceptions through to the
 * caller, wrapped in InvocationTargetException when the platform method itself throws. Cursors
 * returned by the query helpers belong to the caller, who must close them; GetAccountNames closes
 * its own.
 */
package com.briroto.android.hal;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Platform APIs that are missing from some Android versions, or that some devices lack (telephony,
 * calendar), looked up at run time. Each returns null or false where the API is not there.
 */
public class Reflection
{
    /**
     * android.provider.ContactsContract.Contacts
     */
    public static class _Contacts
    {
        public static Uri CONTENT_URI()
        {
            try
            {
                // get(null) reads the field without an instance because it is static; a missing
                // class or field ends in null.
                Class<?> contacts = Class.forName("android.provider.ContactsContract$Contacts");
                return (Uri) contacts.getField("CONTENT_URI").get(null);
            }
            catch (Throwable t)
            {
                return null;
            }
        }

        /**
         * The contact's photo; preferHighres asks for the full size one where there is one.
         */
        public static InputStream openContactPhotoInputStream(ContentResolver cr, Uri contactUri, boolean preferHighres)
        {
            try
            {
                Class<?> contacts = Class.forName("android.provider.ContactsContract$Contacts");
                // getMethod needs the exact parameter types, primitive boolean included, or the
                // lookup fails and null is returned.
                Method method = contacts.getMethod("openContactPhotoInputStream", ContentResolver.class, Uri.class, boolean.class);
                return (InputStream) method.invoke(null, cr, contactUri, preferHighres);
            }
            catch (Throwable t)
            {
                return null;
            }
        }
    }

    /**
     * android.provider.CalendarContract (API 14)
     */
    public static class _CalendarContract
    {
        /**
         * The account names of the device's calendars, which are the user's own addresses. Empty
         * when they cannot be read.
         */
        public static ArrayList<String> GetAccountNames(ContentResolver cr)
        {
            ArrayList<String> names = new ArrayList<String>();
            Cursor cursor = null;
            try
            {
                Class<?> calendars = Class.forName("android.provider.CalendarContract$Calendars");
                Uri uri = (Uri) calendars.getField("CONTENT_URI").get(null);
                cursor = cr.query(uri, new String[] { "account_name" }, null, null, null);
                if (null != cursor)
                {
                    while (cursor.moveToNext())
                    {
                        String name = cursor.getString(0);
                        // Skips empty names and keeps the first of any duplicates, in row order;
                        // rows a, a, empty, b give [a, b].
                        if (!Helpers.isEmpty(name) && !names.contains(name))
                        {
                            names.add(name);
                        }
                    }
                }
            }
            catch (Throwable t)
            {
            }
            finally
            {
                // Closes the cursor whether the loop ended or threw, so none is left open.
                if (null != cursor)
                {
                    cursor.close();
                }
            }
            return names;
        }
    }

    /**
     * android.provider.CalendarContract.Instances: the occurrences of events, recurring ones
     * expanded.
     */
    public static class _Instances
    {
        /**
         * The occurrences that overlap [begin, end] (milliseconds), in start order.
         */
        public static Cursor query(ContentResolver cr, String[] projection, long begin, long end)
        {
            try
            {
                Class<?> instances = Class.forName("android.provider.CalendarContract$Instances");
                Uri uri = (Uri) instances.getField("CONTENT_URI").get(null);
                Uri.Builder builder = uri.buildUpon();
                // Begin, then end, go on as path segments, the form in which the Instances URI
                // takes its time range.
                ContentUris.appendId(builder, begin);
                ContentUris.appendId(builder, end);
                // Sorted by the begin column ascending; the result may also be null when the
                // provider returns no cursor.
                return cr.query(builder.build(), projection, null, null, "begin ASC");
            }
            catch (Throwable t)
            {
                return null;
            }
        }
    }

    /**
     * android.provider.CalendarContract.Attendees
     */
    public static class _Attendees
    {
        public static Cursor query(ContentResolver cr, long eventId, String[] projection)
        {
            try
            {
                Class<?> attendees = Class.forName("android.provider.CalendarContract$Attendees");
                Uri uri = (Uri) attendees.getField("CONTENT_URI").get(null);
                // The event id is bound through the ? placeholder rather than spliced into the
                // selection text.
                return cr.query(uri, projection, "event_id = ?", new String[] { Long.toString(eventId) }, null);
            }
            catch (Throwable t)
            {
                return null;
            }
        }
    }

    /**
     * android.telephony.SmsManager, absent on devices without telephony.
     */
    public static class _SmsManager
    {
        /**
         * _class doubles as the loaded flag and is set last, so a failed lookup leaves it null and
         * the next Load tries again.
         */
        private static Class<?> _class;
        private static Method _getDefault;
        private static Method _divideMessage;
        private static Method _sendMultipartTextMessage;

        /**
         * Looks the class up once; true when it is there.
         */
        public static synchronized boolean Load()
        {
            // Synchronized, so concurrent first callers do not fill the fields at the same time;
            // after a success this returns at once.
            if (null != _class)
            {
                return true;
            }
            try
            {
                Class<?> cls = Class.forName("android.telephony.SmsManager");
                _getDefault = cls.getMethod("getDefault");
                _divideMessage = cls.getMethod("divideMessage", String.class);
                // The platform method declares ArrayList parameters, and getMethod matches
                // declared types exactly, so these must be ArrayList rather than List.
                _sendMultipartTextMessage = cls.getMethod("sendMultipartTextMessage", String.class, String.class,
                    ArrayList.class, ArrayList.class, ArrayList.class);
                _class = cls;
                return true;
            }
            catch (Throwable t)
            {
                return false;
            }
        }

        /**
         * Needs a prior Load that returned true; otherwise _getDefault is null and the call throws
         * NullPointerException.
         */
        public static Object getDefault() throws Exception
        {
            return _getDefault.invoke(null);
        }

        /**
         * The parts, each short enough for one SMS.
         */
        @SuppressWarnings("unchecked")
        public static ArrayList<String> divideMessage(Object manager, String text) throws Exception
        {
            // The unchecked cast assumes the platform returns a list of strings; a wrong element
            // type would surface only when an element is read.
            return (ArrayList<String>) _divideMessage.invoke(manager, text);
        }

        public static void sendMultipartTextMessage(Object manager, String destination, String serviceCenter,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) throws Exception
        {
            _sendMultipartTextMessage.invoke(manager, destination, serviceCenter, parts, sentIntents, deliveryIntents);
        }
    }

    /**
     * android.telephony.SmsMessage
     */
    public static class _SmsMessage
    {
        public static Object createFromPdu(byte[] pdu) throws Exception
        {
            // Looked up on every call, unlike _SmsManager; a missing class throws
            // ClassNotFoundException to the caller.
            Class<?> cls = Class.forName("android.telephony.SmsMessage");
            // The cast to Object passes the byte array as the single argument of invoke's varargs.
            return cls.getMethod("createFromPdu", byte[].class).invoke(null, (Object) pdu);
        }

        public static String getDisplayOriginatingAddress(Object message) throws Exception
        {
            // Looked up on the message's own class, so it works on whatever object createFromPdu
            // returned.
            return (String) message.getClass().getMethod("getDisplayOriginatingAddress").invoke(message);
        }

        public static String getDisplayMessageBody(Object message) throws Exception
        {
            return (String) message.getClass().getMethod("getDisplayMessageBody").invoke(message);
        }
    }

    /**
     * android.app.Service's foreground calls.
     */
    public static class _Service
    {
        public static void startForeground(Service service, int id, Notification notification)
        {
            service.startForeground(id, notification);
        }

        /**
         * removeNotification also takes the notification down.
         */
        public static void stopForeground(Service service, boolean removeNotification)
        {
            // From API 24 the int-flag form is used, where DETACH keeps the notification shown but
            // no longer bound to the service; older levels get the boolean form.
            if (Build.VERSION.SDK_INT >= 24)
            {
                service.stopForeground(removeNotification ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
            }
            else
            {
                service.stopForeground(removeNotification);
            }
        }
    }
}
