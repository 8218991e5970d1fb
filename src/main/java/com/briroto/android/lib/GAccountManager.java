/*
 * start ties the manager to an SDK instance and stop releases it; the outcome of create or login
 * goes to the GAccountListener set by setAccountListener, and cancel abandons a request in
 * progress.
 */
package com.briroto.android.lib;

/**
 * Creates an account (through a provider or locally) or logs in to one, and reports the outcome
 * to its account listener.
 */
interface GAccountManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setAccountListener(GAccountListener listener);
    boolean create(String partnerId);
    boolean login(String partnerId, String username, String password);
    void cancel();
}
