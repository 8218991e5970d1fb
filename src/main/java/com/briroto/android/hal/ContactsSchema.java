/*
 * Reads the ContactsContract column names and content URIs by reflection and publishes them as
 * static projections, URIs, selections and sort orders for contacts queries. loadContactsApi must
 * run before any of these fields are used; if a class or field lookup fails, the error is logged
 * and fields not yet assigned stay null. Every projection lists seven columns in the same order,
 * so the COL_ indices pick the same kind of value from any of them.
 */
package com.briroto.android.hal;

import android.net.Uri;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Field;

abstract class ContactsSchema
{
	/**
	 * Column positions shared by all projections: 0 contact id, 1 display name, 2 given name, 3
	 * family name, 4 type, 5 label, 6 the value itself (phone number, email address or formatted
	 * postal address).
	 */
	public static final int COL_0 = 0;
	public static final int COL_1 = 1;
	public static final int COL_2 = 2;
	public static final int COL_3 = 3;
	public static final int COL_4 = 4;
	public static final int COL_5 = 5;
	public static final int COL_6 = 6;

	public static String[] PHONE_PROJECTION;
	public static String[] PHONE_LOOKUP_PROJECTION;

	public static String[] EMAIL_PROJECTION;
	public static String[] EMAIL_LOOKUP_PROJECTION;

	public static String[] POSTAL_PROJECTION;

	public static Uri PHONE_URI;
	public static Uri EMAIL_URI;
	public static Uri POSTAL_URI;
	public static Uri PHONE_LOOKUP_URI;
	public static Uri EMAIL_LOOKUP_URI;

	public static String PHONE_SORT_ORDER;
	public static String PHONE_SELECTION_RESERVED;

	public static String EMAIL_SELECTION;
	public static String EMAIL_SORT_ORDER;

	public static String POSTAL_SELECTION_RESERVED;
	public static String POSTAL_SELECTION;
	public static String POSTAL_SORT_ORDER;

	public static void loadContactsApi()
	{
		// If already loaded just bail
		if (null != POSTAL_SORT_ORDER ) {
			// POSTAL_SORT_ORDER is the last field assigned, so a non-null value means every
			// earlier step succeeded. After a failed load it is still null, and the next call
			// retries the whole load.
			return;
		}
		try
		{
			// Nested classes are named with "$"; if any one is missing, ClassNotFoundException
			// goes straight to the catch block.
			Class<?> clsContacts = Class.forName("android.provider.ContactsContract$Contacts");
			Class<?> clsName = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
			Class<?> clsPhone = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
			Class<?> clsEmail = Class.forName("android.provider.ContactsContract$CommonDataKinds$Email");
			Class<?> clsAddress = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredPostal");
			Class<?> clsPhoneLookup = Class.forName("android.provider.ContactsContract$PhoneLookup");

			// Passing null to get works because these are static constants.
			Field field = clsContacts.getField("DISPLAY_NAME");
			final String CONTACTS_NAME = (String)field.get(null);

			field = clsName.getField("GIVEN_NAME");
			final String NAME_FIRST = (String)field.get(null);
			field = clsName.getField("FAMILY_NAME");
			final String NAME_LAST = (String)field.get(null);

			field = clsPhone.getField("CONTACT_ID");
			final String PHONE__ID = (String)field.get(null);
			field = clsPhone.getField("TYPE");
			final String PHONE_TYPE = (String)field.get(null);
			field = clsPhone.getField("LABEL");
			final String PHONE_LABEL = (String)field.get(null);
			field = clsPhone.getField("NUMBER");
			final String PHONE_NUMBER = (String)field.get(null);

			// The phone lookup projection uses the lookup row's _ID rather than CONTACT_ID, unlike
			// the other projections.
			field = clsPhoneLookup.getField("_ID");
			final String PHONE_LOOKUP_ID = (String)field.get(null);
			field = clsPhoneLookup.getField("TYPE");
			final String PHONE_LOOKUP_TYPE = (String)field.get(null);
			field = clsPhoneLookup.getField("LABEL");
			final String PHONE_LOOKUP_LABEL = (String)field.get(null);
			field = clsPhoneLookup.getField("NUMBER");
			final String PHONE_LOOKUP_NUMBER = (String)field.get(null);


			field = clsEmail.getField("CONTACT_ID");
			final String EMAIL_ID = (String)field.get(null);
			field = clsEmail.getField("TYPE");
			final String EMAIL_TYPE = (String)field.get(null);
			field = clsEmail.getField("LABEL");
			final String EMAIL_LABEL = (String)field.get(null);
			field = clsEmail.getField("ADDRESS");
			final String EMAIL_ADDRESS = (String)field.get(null);

			field = clsAddress.getField("CONTACT_ID");
			final String ADDRESS_ID = (String)field.get(null);
			field = clsAddress.getField("TYPE");
			final String ADDRESS_TYPE = (String)field.get(null);
			field = clsAddress.getField("LABEL");
			final String ADDRESS_LABEL = (String)field.get(null);
			field = clsAddress.getField("FORMATTED_ADDRESS");
			final String ADDRESS_FORMATTED = (String)field.get(null);


			PHONE_PROJECTION = new String[]
			{
					PHONE__ID,
					CONTACTS_NAME,
					NAME_FIRST,
					NAME_LAST,
					PHONE_TYPE,
					PHONE_LABEL,
					PHONE_NUMBER,
			};

			PHONE_LOOKUP_PROJECTION = new String[]
			{
					PHONE_LOOKUP_ID,
					CONTACTS_NAME,
					NAME_FIRST,
					NAME_LAST,
					PHONE_LOOKUP_TYPE,
					PHONE_LOOKUP_LABEL,
					PHONE_LOOKUP_NUMBER,
			};

			EMAIL_PROJECTION = new String[]
			{
					EMAIL_ID,
					CONTACTS_NAME,
					NAME_FIRST,
					NAME_LAST,
					EMAIL_TYPE,
					EMAIL_LABEL,
					EMAIL_ADDRESS,
			};

			// Both names refer to the same array, so changing an element through one also changes
			// it through the other.
			EMAIL_LOOKUP_PROJECTION = EMAIL_PROJECTION;

			POSTAL_PROJECTION = new String[]
			{
					ADDRESS_ID,
					CONTACTS_NAME,
					NAME_FIRST,
					NAME_LAST,
					ADDRESS_TYPE,
					ADDRESS_LABEL,
					ADDRESS_FORMATTED,
			};


			field = clsPhone.getField("CONTENT_URI");
			PHONE_URI = (Uri)field.get(null);

			field = clsEmail.getField("CONTENT_URI");
			EMAIL_URI = (Uri)field.get(null);

			field = clsAddress.getField("CONTENT_URI");
			POSTAL_URI = (Uri)field.get(null);


			field = clsPhoneLookup.getField("CONTENT_FILTER_URI");
			PHONE_LOOKUP_URI = (Uri)field.get(null);

			field = clsEmail.getField("CONTENT_LOOKUP_URI");
			EMAIL_LOOKUP_URI = (Uri)field.get(null);


			// Sort orders put rows in ascending contact id, which keeps the rows of one contact
			// next to each other.
			PHONE_SORT_ORDER = PHONE__ID + " ASC";
			EMAIL_SELECTION = "LOWER(" + EMAIL_PROJECTION[COL_6] + ") == LOWER(?)";
			EMAIL_SORT_ORDER = EMAIL_PROJECTION[COL_0] + " ASC";
			// The same case-insensitive match, applied to the formatted postal address column.
			POSTAL_SELECTION = "LOWER(" + POSTAL_PROJECTION[COL_6] + ") == LOWER(?)";
			POSTAL_SORT_ORDER = POSTAL_PROJECTION[COL_0] + " ASC";
		}
		catch (Throwable t)
		{
			// prob ContactsContract class not found
			Debug.log(3, "ContactsContract class not found.  Reverting back to just using older Contacts class.");
		}
	}

}
