/*
 * Holds one invite viewer's user id and last viewed time, where setLastViewedTime only ever raises
 * the time, so 100 arriving after 200 is ignored.
 */
package com.briroto.android.lib;

class InviteViewerRecord implements GInviteViewerPrivate
{
    private String userId;
    private long lastViewedTime;

    public InviteViewerRecord(String userId, long lastViewedTime)
    {
        this.userId = userId;
        this.lastViewedTime = lastViewedTime;
    }

    @Override
    public String getUserId()
    {
        return userId;
    }

    @Override
    public long getLastViewedTime()
    {
        return lastViewedTime;
    }

    @Override
    public void setLastViewedTime(long lastViewedTime)
    {
        if (lastViewedTime > this.lastViewedTime)
        {
            this.lastViewedTime = lastViewedTime;
        }
    }
}
