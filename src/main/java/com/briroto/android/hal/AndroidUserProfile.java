/*
 * Reads the device owner's contact profile when fetch() runs, keeping its trimmed display name and
 * its decoded photo. getName and getAvatar return these cached values, which are null until a
 * fetch sets them. A fetch returns false when the contacts permission is missing, when there is no
 * profile row or when any error occurs, and a failed fetch leaves values from an earlier one in
 * place.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.briroto.android.core.GDrawable;
import com.briroto.android.lib.Debug;

import java.io.InputStream;

/**
 * The "me" entry of the device's contacts (ContactsContract.Profile), read with READ_CONTACTS.
 */
class AndroidUserProfile implements GUserProfile
{
    private final Context _context;
    private String _name;
    private GDrawable _avatar;

    public AndroidUserProfile(Context context)
    {
        _context = context;
    }

    /**
     * True when the profile has a display name; its photo is read too when there is one.
     */
    @Override
    public boolean fetch()
    {
        if (!AndroidContextHolder.hasPermission(_context, "android.permission.READ_CONTACTS"))
        {
            return false;
        }
        Cursor cursor = null;
        try
        {
            // The projection order fixes the column indexes read below: 0 is the display name and
            // 1 is the row id.
            cursor = _context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[] { ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile._ID }, null, null, null);
            if ((null == cursor) || !cursor.moveToFirst())
            {
                return false;
            }
            _name = Helpers.safeTrim(cursor.getString(0));
            long id = cursor.getLong(1);

            Uri contact = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, Long.toString(id));
            // The final true asks for the high-resolution photo when there is one; a null stream
            // means there is no photo, and the avatar then keeps what it held.
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(_context.getContentResolver(), contact, true);
            if (null != in)
            {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                _avatar = (null != bitmap) ? new AndroidDrawable(bitmap) : null;
            }
            // The result depends only on the name, so a profile with a photo but a blank name
            // returns false even though its avatar was just set.
            return !Helpers.isEmpty(_name);
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
            return false;
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public GDrawable getAvatar()
    {
        return _avatar;
    }
}
