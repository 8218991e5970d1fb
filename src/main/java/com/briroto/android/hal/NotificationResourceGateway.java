/*
 * Maps small integer ids to notification icon drawables through a fixed table, and reports no
 * string resources.
 */
package com.briroto.android.hal;

import com.briroto.android.api.R;

class NotificationResourceGateway implements GResourceGateway {
    @Override
    public int getDrawable(int id) {
        // The id indexes the table directly: 0–9 give notification_00 to _09 and 10–13 the named
        // icons; any other id throws ArrayIndexOutOfBoundsException.
        return notificationIcons[id];
    }

    @Override
    public int getString(int id) {
        return -1;
    }

    private static final int[] notificationIcons = {
        R.drawable.notification_00,
        R.drawable.notification_01,
        R.drawable.notification_02,
        R.drawable.notification_03,
        R.drawable.notification_04,
        R.drawable.notification_05,
        R.drawable.notification_06,
        R.drawable.notification_07,
        R.drawable.notification_08,
        R.drawable.notification_09,
        R.drawable.notification_arrived,
        R.drawable.notification_low_battery,
        R.drawable.notification_received,
        R.drawable.notification_warning,
    };
}
