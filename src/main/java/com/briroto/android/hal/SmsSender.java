package com.briroto.android.hal;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.briroto.android.lib.Debug;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

class SmsSender implements GSmsProvider
{
    public SmsSender(Context context)
    {
        _context = context;
    }

    //! Reads the device id; the value is not used and this always reports it as present
    private boolean readAndroidId()
    {
        try
        {
            Settings.Secure.getString(_context.getContentResolver(), "android_id");
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    private boolean isAirplaneModeOn()
    {
        boolean airplaneModeOn = false;
        try
        {
            if (Settings.System.getInt(_context.getContentResolver(), "airplane_mode_on", 0) != 0)
            {
                airplaneModeOn = true;
            }
        }
        catch (Throwable ignore)
        {
        }
        return airplaneModeOn;
    }

    @Override
    public int canDeviceSendSms()
    {
        final boolean noAndroidId = readAndroidId();
        final boolean airplaneModeOn = isAirplaneModeOn();
        final boolean hasSmsSendPermission = AndroidContextHolder.hasPermission(_context, Manifest.permission.SEND_SMS);

        int phoneType = -1;
        int simState = -1;
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneType = telephonyManager.getPhoneType();
            simState = telephonyManager.getSimState();
        }
        catch (SecurityException ignore)
        {
            Debug.ex(ignore, false);
        }
        catch (Throwable ignore)
        {
            Debug.ex(ignore, false);
        }
        boolean canSendSms = (!noAndroidId && !airplaneModeOn && phoneType != TelephonyManager.PHONE_TYPE_NONE && TelephonyManager.SIM_STATE_ABSENT != simState);
        if (canSendSms)
        {
            //  1: can send, 2: can send once the permission is granted
            return hasSmsSendPermission ? 1 : 2;
        }
        else
        {
            //  3: device cannot send
            return 3;
        }
    }

    @Override
    public boolean sendSms(String phoneNumber, String msgString, GSmsListener listener)
    {
        //  Check to see if the permission is present
        if (!AndroidContextHolder.hasPermission(_context, Manifest.permission.SEND_SMS))
        {
            return false;
        }

        //  Dynamically attempt to load the internal class
        if (!Reflection._SmsManager.Load())
        {
            return false;
        }

        //  Stage the remaining messages if required
        if (_pendingParts > 0)
        {
            enqueue(phoneNumber, msgString, listener);
            return true;
        }

        //  Attempt to send the text message
        try
        {
            final Object mgr = Reflection._SmsManager.getDefault();
            final ArrayList<String> parts = Reflection._SmsManager.divideMessage(mgr, msgString);
            final ArrayList<PendingIntent> pendingIntents = new ArrayList<>(parts.size());
            _pendingParts = 0;
            for (int i = 0; i < parts.size(); ++i)
            {
                Intent intent = new Intent(SMS_SENT_ACTION_PREFIX + "_" + listener.hashCode() + "_" + i);
                pendingIntents.add(PendingIntent.getBroadcast(_context, 0, intent, 0));
                //  The receiver registers itself for this part's result
                SentReceiver receiver = new SentReceiver(listener, intent.getAction(), phoneNumber, msgString, i);
                ++_pendingParts;
            }
            Reflection._SmsManager.sendMultipartTextMessage(mgr, Helpers.getDigitsString(phoneNumber), null, parts, pendingIntents, null);
            return true;
        }
        catch (SecurityException ex)
        {
            Debug.ex(ex, false);
        }
        catch (Throwable ex)
        {
            Debug.ex(ex, false);
        }
        return false;
    }

    //! Method to enqueue message until broadcasts received from last batch
    private void enqueue(String phoneNumber, String msgString, GSmsListener listener)
    {
        Debug.log(1, "Adding message to queue: " + phoneNumber);
        _smsQueue.add(new PendingSms(phoneNumber, msgString, listener));
    }

    //! Method to send next enqueued message
    protected void sendNextQueued()
    {
        PendingSms msg = _smsQueue.poll();
        if (null != msg)
        {
            Debug.log(1, "Sending message from queue: " + msg.phoneNumber);
            sendSms(msg.phoneNumber, msg.text, msg.listener);
        }
    }

    //! Method to store message to the system sent box

    protected boolean saveToSentFolder(String address, String body)
    {
        //  Check to see if the permission is present
        if (!AndroidContextHolder.hasPermission(_context, Manifest.permission.SEND_SMS))
        {
            return false;
        }

        //  Attempt to save in the sent SMS folder
        try
        {
            ContentValues values = new ContentValues();
            values.put("address", Helpers.getDigitsString(address));
            values.put("body", body);
            return ((_context.getContentResolver().insert(Uri.parse("content://sms/sent"), values) != null));
        }
        catch (Throwable ex)
        {
            Debug.log(1, "Unable to save SMS in system sent SMS folder. " +
                      "This is fine - you need READ_SMS and SEND_SMS if you want " +
                      "this to work.");
        }
        return false;
    }

    private Context _context;
    private int _pendingParts = 0;
    private Queue<PendingSms> _smsQueue = new LinkedList<>();
    private Handler _handler = new Handler();

    final private static String SMS_SENT_ACTION_PREFIX = "com.briroto.android.kit.send.SMS_SENT";

    private class SentReceiver extends BroadcastReceiver
    {
        public SentReceiver(GSmsListener listener, String action, String phoneNumber, String text, int partIndex)
        {
            this.listener = listener;
            this.action = action;
            this.phoneNumber = phoneNumber;
            this.text = text;
            this.partIndex = partIndex;

            Debug.log(1, "SmsBroadcastReceiver.SmsBroadcastReceiver() - " + this.action);

            timeoutTask = new SentTimeout();
            _handler.postDelayed(timeoutTask, 10000);

            if (null != _context)
            {
                _context.registerReceiver(this, new IntentFilter(action));
            }
        }

        private void stop()
        {
            if (null != _context)
            {
                try
                {
                    _context.unregisterReceiver(this);
                }
                catch (IllegalArgumentException ignore)
                {
                    Debug.ex(ignore, false);
                }
                catch (Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }
        }

        private SentTimeout timeoutTask = null;
        private GSmsListener listener;
        private String action;
        private String phoneNumber;
        private String text;
        private int partIndex;
        private boolean reportedError;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                _handler.removeCallbacks(timeoutTask);
                --_pendingParts;
                if (0 == _pendingParts)
                {
                    sendNextQueued();
                }
                handleResult(intent);
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }

        private void handleResult(Intent intent)
        {
            int resultCode = getResultCode();

            int detailedFailureCode = 0;
            String failureMessage = null;
            boolean successfulSend = false,
                    failedSend = false,
                    stillPending = false;
            int errResult = 0;

            //  Set the result flags based on the error code
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                {
                    break;
                }
                case 1999:
                {
                    //  Neither success nor failure; the receiver stays registered
                    stillPending = true;
                    reportedError = true;
                    break;
                }
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                {
                    failureMessage = "Radio is off. Are you in airplane mode?";
                    errResult = 2;
                    break;
                }
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                {
                    failureMessage = "No SMS service";
                    errResult = 4;
                    break;
                }
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                {
                    detailedFailureCode = intent.getIntExtra("errorCode", 0);
                    failureMessage = "General failure. The phone number may be invalid.";
                    errResult = 1;
                    break;
                }
                case SmsManager.RESULT_ERROR_NULL_PDU:
                {
                    failureMessage = "Invalid SMS message format";
                    errResult = 3;
                    break;
                }
                default:
                {
                    //  Unexpected result code; the intent is dumped for debugging
                    detailedFailureCode = getResultCode();
                    failureMessage = "Unknown error";
                    reportedError = true;
                    errResult = (detailedFailureCode > 0) ? detailedFailureCode : 555;
                    break;
                }
            }

            //  Append the error code to the message for better logging
            if (null != failureMessage && 0 != detailedFailureCode)
            {
                failureMessage += " (" + detailedFailureCode + ")";
            }

            //  Any failure message marks the send as failed; otherwise it succeeded unless still pending
            if (null != failureMessage)
            {
                failedSend = true;
            }
            else if (!stillPending)
            {
                successfulSend = true;
            }

            //  If the message was sent successfully, then save this message in the "Sent" SMS folder
            if (successfulSend)
            {
                //  Save the message (Only for parts[0])
                if (0 == partIndex)
                {
                    saveToSentFolder(phoneNumber, text);
                }
            }

            //  Log the result
            Debug.log(1,
                      "SmsBroadcastReceiver.handleIntent() - " + action +
                      ", Success: " + successfulSend +
                      ", Failed: " + failedSend +
                      ", Error: " + failureMessage + ", Code: " + detailedFailureCode +
                      ", Result: " + errResult);
            if (reportedError)
            {
                DebugBase.dumpIntent(intent);
            }

            //  Once the outcome is known, report status to the listener.
            if (successfulSend || failedSend)
            {
                if (null != listener)
                {
                    listener.complete(successfulSend, errResult, failureMessage, null);
                    listener = null;
                }
                if (!reportedError)
                {
                    stop();
                }
            }
        }

        private class SentTimeout implements Runnable
        {
            @Override
            public void run()
            {
                Debug.log(5, "SMS Timeout - No SMS_SENT intent received");
                --_pendingParts;
                if (0 == _pendingParts)
                {
                    sendNextQueued();
                }
                listener.complete(false, 777, "SMS Timeout - No SMS_SENT intent received", null);
                listener = null;
                stop();
            }
        }
    }

//---------------------------------------------------------------------------------------
// Nested Types
//---------------------------------------------------------------------------------------

    //! Message waiting until the current send has finished
    private class PendingSms
    {
        PendingSms(String phoneNumber, String text, GSmsListener listener)
        {
            this.phoneNumber = phoneNumber;
            this.text = text;
            this.listener = listener;
        }

        protected String phoneNumber, text;
        protected GSmsListener listener;
    }
}
