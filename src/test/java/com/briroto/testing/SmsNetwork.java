/*
 * Installs a dynamic-proxy ISms under the "isms" service name, clears TelephonyManager's cached
 * copy after a test, and injects incoming messages as an SMS_RECEIVED broadcast carrying one
 * hand-built 3GPP PDU.
 */
package com.briroto.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Binder;
import android.telephony.TelephonyManager;
import com.android.internal.telephony.ISms;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's side of text messages, which Robolectric lacks: the system SMS service that
 * SmsManager asks for its subscription, and the telephony stack that broadcasts an incoming SMS.
 * Messages that the app sends are recorded by Robolectric's SmsManager shadow.
 */
public final class SmsNetwork
{
    private SmsNetwork()
    {
    }

    /** Registers the system SMS service, with one subscription for sending. */
    public static void installService()
    {
        // Every ISms call is answered by its return type: asBinder gets a new Binder,
        // int-returning calls get 1, boolean ones get false, and anything else gets null.
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
            (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                : method.getReturnType() == int.class ? Integer.valueOf(1)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }

    /**
     * Takes the service away again at the end of a test: Robolectric forgets its services between
     * tests, but TelephonyManager keeps the one it last used.
     */
    public static void removeService()
    {
        // Clears the field by name through reflection, so it depends on TelephonyManager keeping
        // its service in sISms.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", null);
    }

    /** Broadcasts an incoming SMS as the telephony stack does (it holds BROADCAST_SMS). */
    public static void deliver(String from, String text)
    {
        // The pdus extra holds one PDU, and format says how to parse it.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", new Object[] { deliverPdu(from, text) }).putExtra("format", "3gpp");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        // The app is granted BROADCAST_SMS as the sender, and the receiver permission limits
        // delivery to receivers that hold RECEIVE_SMS.
        RuntimeEnvironment.getApplication().sendBroadcast(sms, Manifest.permission.RECEIVE_SMS);
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) from an international number, the text in UCS-2. */
    private static byte[] deliverPdu(String from, String text)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // from must start with one character before its digits, such as "+", and the rest must be
        // decimal digits.
        String digits = from.substring(1);
        pdu.write(0x00);            // no service centre address
        pdu.write(0x04);            // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91);            // international number
        // Digits go in pairs, swapped into nibbles and padded with F: "12345" gives 0x21, 0x43,
        // 0xF5.
        for (int i = 0; i < digits.length(); i += 2)
        {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);            // protocol identifier
        pdu.write(0x08);            // UCS-2
        pdu.write(new byte[] { 0x52, 0x21, 0x01, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
        // The length byte is the octet count, two per character, so "hi" gives 4; write keeps only
        // its low eight bits.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
