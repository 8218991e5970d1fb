/*
 * Creates a group through Group's no-argument constructor and adds nothing of its own.
 */
package com.briroto.android.lib;

/**
 * The local user's own group, kept first in the group manager's list. It has no id, so it is
 * never saved, fetched or counted as active; otherwise it behaves as any group.
 */
class SelfGroup extends Group
{
    public SelfGroup()
    {
        super();
    }
}
