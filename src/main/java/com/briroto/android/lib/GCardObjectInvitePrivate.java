/*
 * Adds a readable and writable invite code to an engine-side card object.
 */
package com.briroto.android.lib;

/**
 * A card object that carries an invite code.
 */
interface GCardObjectInvitePrivate extends GCardObjectPrivate
{
    String getInviteCode();
    void setInviteCode(String code);
}
