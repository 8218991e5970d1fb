/*
 * Callback set through GHistoryManager.setXoAListener; it receives the ticket as its only
 * argument.
 */
package com.briroto.android.api;

/**
 * Told when a ticket that was being watched for arrival has arrived.
 */
public interface GXoAListener
{
    void ticketArrived(GTicket ticket);
}
