/*
 * Outcomes of create reach the caller through the GAccountImportListener set here, and cancel
 * abandons a pending import.
 */
package com.briroto.android.lib;

/**
 * A source of accounts; create returns false when it cannot provide one.
 */
interface GAccountProvider
{
    void setAccountListener(GAccountImportListener listener);
    boolean create(String reference);
    void cancel();
}
