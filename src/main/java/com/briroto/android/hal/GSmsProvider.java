package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Sends text messages from the device.
 */
public interface GSmsProvider extends GCommon
{
    /**
     * 1: can send, 2: can send once the permission is granted, 3: the device cannot send.
     */
    int canDeviceSendSms();

    /**
     * False when the message could not be handed to the system. Otherwise the outcome reaches the
     * listener later.
     */
    boolean sendSms(String phoneNumber, String msgString, GSmsListener listener);
}
