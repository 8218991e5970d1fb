package com.briroto.android.hal;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briroto.android.lib.Debug;

class SmsReceiver implements GSmsReceiver
{
    public SmsReceiver(Context context)
    {
        _context = context;
    }

    @Override
    public void start(long lastScanMillis, GMessageListener listener)
    {
        _listener = listener;
        if (null == _receiver)
        {
            try
            {
                _receiver = new IncomingSmsReceiver();
                IntentFilter filter = new IntentFilter(IncomingSmsReceiver.SMS_RECEIVED_ACTION);
                try
                {
                    filter.setPriority(Integer.MAX_VALUE);
                }
                catch (Throwable ex)
                {
                    Debug.ex(ex, false);
                }
                _context.registerReceiver(_receiver, filter, Manifest.permission.BROADCAST_SMS, null);
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }
        scanInbox(lastScanMillis);
    }

    @Override
    public void stop()
    {
        if (null != _receiver)
        {
            try
            {
                _context.unregisterReceiver(_receiver);
            }
            catch (IllegalArgumentException ignore)
            {
                Debug.ex(ignore, false);
            }
            catch (NullPointerException ignore)
            {
                Debug.ex(ignore, false);
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
            _receiver = null;
        }
        _listener = null;
    }

    private Context _context;
    private IncomingSmsReceiver _receiver;
    private GMessageListener _listener;

    /**
     * Scans all inbox 'sms' messages since last time.
     *
     * @param lastScanMillis  The last scan time.
     */
    private void scanInbox(long lastScanMillis)
    {
        //  Check if we have permission to perform this operation
        if (!AndroidContextHolder.hasPermission(_context, Manifest.permission.READ_SMS))
        {
            return;
        }

        ///////////////////////////////////////////////////
        // Now scan for the latest SMS message, if not
        // recently seen.
        ///////////////////////////////////////////////////

        Cursor cursor = null;
        long newlastScanMillis = 0;
        try
        {
            Debug.log(1, "[SMSReceiver::scanSmsInbox] Scanning for all SMS messages since " + lastScanMillis);
            Uri smsUri = Uri.withAppendedPath(Uri.parse("content://sms"), "inbox");
            cursor = _context.getContentResolver().query(smsUri,
                                                         new String[] { "address", "date", "body" },
                                                         "date > " + lastScanMillis, null, "date ASC");
            if ((cursor != null) && cursor.moveToFirst())
            {
                do
                {
                    String phoneNumber = cursor.getString(0);
                    long date = cursor.getLong(1);
                    String text = cursor.getString(2);

                    if (date > newlastScanMillis)
                    {
                        newlastScanMillis = date;
                    }

                    if (_listener != null)
                    {
                        _listener.messageReceived(false, date, phoneNumber, text);
                    }
                } while (cursor.moveToNext());
            }
        }
        catch (Throwable ex)
        {
            Debug.ex(ex, false);
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Throwable ignore)
                {
                }
            }
        }

        GMessageListener listener = _listener;
        if (listener != null && 0 != newlastScanMillis)
        {
            listener.lastMessageFound(this, newlastScanMillis);
        }
    }

    private class IncomingSmsReceiver extends BroadcastReceiver
    {
        private final static String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Debug.log(1, "[SMSReceiver::onReceive]");

            //  Check if we have permission to perform this operation
            if (!AndroidContextHolder.hasPermission(_context, Manifest.permission.READ_SMS))
            {
                return;
            }

            //  Timestamp two seconds ahead of the current time
            final long currentMillis = System.currentTimeMillis() + 2000;
            try
            {
                if (intent != null && intent.getAction().equals(SMS_RECEIVED_ACTION))
                {
                    Object messages[] = extractMessages(intent);
                    if (messages != null)
                    {
                        //  Track the latest timestamp among the decoded messages
                        long newlastScanMillis = 0;
                        for (Object message : messages)
                        {
                            if (message != null)
                            {
                                if (currentMillis > newlastScanMillis)
                                {
                                    newlastScanMillis = currentMillis;
                                }
                                try
                                {
                                    String phoneNumber = Reflection._SmsMessage.getDisplayOriginatingAddress(message);
                                    String text = Reflection._SmsMessage.getDisplayMessageBody(message);
                                    if (_listener != null)
                                    {
                                        _listener.messageReceived(true, currentMillis, phoneNumber, text);
                                    }
                                }
                                catch (Throwable ex)
                                {
                                    Debug.ex(ex, false);
                                }
                            }
                        }

                        //  Notify the listener of the most recently received correctly parsed message.
                        if (_listener != null && 0 != newlastScanMillis)
                        {
                            _listener.lastMessageFound(SmsReceiver.this, newlastScanMillis);
                        }
                    }
                }
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }

        private Object[] extractMessages(Intent intent)
        {
            Object messages[] = null;

            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                try
                {
                    Object[] pdus = (Object[])bundle.get("pdus");
                    messages = new Object[pdus.length];
                    for (int i = 0; i < pdus.length; ++i)
                    {
                        messages[i] = Reflection._SmsMessage.createFromPdu((byte[])pdus[i]);
                    }
                }
                catch (Throwable ex)
                {
                    Debug.ex(ex, false);
                }
            }

            return messages;
        }
    }
}
