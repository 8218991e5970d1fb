/*
 * Loads the device's contacts on a pool thread and hands the result back on the caller's handler.
 * The loader walks three cursors (phone numbers, e-mail addresses and postal addresses) in step,
 * always taking the row with the smallest contact id, and folds rows into one person per id.
 * complete() then swaps in the sorted list and tells the listener. refreshTask doubles as a busy
 * flag: refresh() does nothing while a load is pending, and complete() clears it. While the
 * provider is inactive a content observer only marks contactsChanged; reactivation drops the
 * observer and reloads if the mark is set. start() must run before the first load, because the
 * loader posts to the handler it stores.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.ContactEmail;
import com.briroto.android.lib.ContactPhone;
import com.briroto.android.lib.ContactPostal;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GPerson;
import com.briroto.android.lib.PersonLocal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Future;

/** @cond INTERNAL */
/**
 * This class contains a complete <tt>GContactsProvider</tt> interface implementation for Android.
 */
class AndroidContactsProvider implements GContactsProvider {
    /**
     * Used for the permission checks, the content resolver the loader queries and avatar lookups.
     */
    protected Context context;
    private GContactsListener listener;
    /**
     * Set from the observer callback while inactive, and read and cleared by setActive(true); it
     * is the only link between change notifications and reloading.
     */
    private boolean contactsChanged = false;
    /**
     * Non-null exactly while an observer is registered, so register and unregister can be called
     * repeatedly without doubling up.
     */
    private ContactsObserver observer = null;
    /**
     * Replaced as a whole by complete() rather than edited in place, so a list returned by
     * getPeople() stays the same object until the next load completes.
     */
    private GVector<GPerson> people;
    private GHandler _handler;
    /**
     * Non-null from the moment a load is submitted until complete() runs; refresh() treats it as a
     * pending-load flag.
     */
    private ContactsLoader refreshTask;
    /**
     * Kept only so stop() can cancel the pending load.
     */
    private Future refreshFuture;


    /**
     * Constructor.
     *
     * @param context application context
     */
    public AndroidContactsProvider(Context context) {
        this.context = context;
        // Starts empty so getPeople() returns a usable list before the first load completes.
        this.people = new GVector<GPerson>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(GContactsListener listener, GHandler handler) {
        // Set listener, handler
        this.listener = listener;
        // The loader posts its result through this handler, so complete() and the listener
        // callback run on the handler's thread; refresh() below depends on it being set.
        this._handler = handler;

        // Load Contacts APIs
        ContactsSchema.loadContactsApi();

        // Initial load
        refresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // refreshTask is tested, not refreshFuture, because both are set and cleared together
        // here; a load that finishes anyway still reaches complete(), which then finds no listener
        // and stores the list silently.
        if (this.refreshTask != null) {
            try {
                // cancel(true) interrupts the loader if it is already running; the loader polls
                // Thread.interrupted() between queries and rows, and ends early.
                this.refreshFuture.cancel(true);
            } catch (Throwable e) {
                // Ignore
            }
            this.refreshFuture = null;
            this.refreshTask = null;
        }
        // Cleared last, so any later complete() updates people without calling back.
        this.listener = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActive(boolean isActive) {
        // Changes are only watched while inactive; on reactivation the observer is removed and a
        // reload is done only if a change arrived meanwhile.
        if (isActive) {
            // Unregister observer
            unregisterObserver();

            // Contacts changed?
            if (contactsChanged) {
                // Refresh
                contactsChanged = false;
                // Goes through refresh(), so it is a no-op if a load is already pending.
                refresh();
            }
        } else {
            // Register observer
            registerObserver();
        }
    }

    /**
     * Refresh this object's contacts.
     */
    @Override
    public void refresh() {
        // Only one load at a time; a call during a pending load is dropped, not queued.
        if (refreshTask != null) {
            return;
        }
        // Without READ_CONTACTS the result is an empty list, completed synchronously on the
        // calling thread, so the listener is told before refresh() returns.
        if (!AndroidContextHolder.hasPermission(this.context, "android.permission.READ_CONTACTS")) {
            // Empty set
            complete(new GVector<GPerson>());
        } else {
            this.refreshTask = new ContactsLoader(this);
            // The task is stored before submission completes, so a refresh() racing with this one
            // on the same thread sees the busy flag.
            this.refreshFuture =  BrirotoThreadPool.instance().submit(this.refreshTask);
        }
    }

    /**
     * Registers to receive notifications for when the underlying contacts list changes.
     */
    public void registerObserver() {
        if (observer == null) {

            // The contacts URI comes through Reflection; if it yields null no observer is
            // registered and changes while inactive go unnoticed.
            Uri uri = Reflection._Contacts.CONTENT_URI();
            if (uri != null) {
                observer = new ContactsObserver();
                // Passing true also reports changes under descendant URIs of the contacts URI.
                context.getContentResolver().registerContentObserver(uri, true, observer);
            }
        }
    }

    /**
     * Unregisters from having to receive update notifications.
     */
    public void unregisterObserver() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            // Reset so a later registerObserver() creates and registers a fresh observer.
            observer = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GVector<GPerson> getPeople() {
        // May be the initial empty list, an empty list from a missing permission, or the last
        // loaded list.
        return people;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GDrawable loadAvatar(long id) {
        // Check permissions
        if (!AndroidContextHolder.hasPermission(this.context, "android.permission.READ_CONTACTS")) {
            // No permission gives null, the same as a contact without a photo.
            return null;
        }

        // Get content resolver
        Uri uri = Reflection._Contacts.CONTENT_URI();
        // Without the contacts URI there is nothing to build the lookup from.
        if (uri == null) {
            return null;
        }

        // Look up avatar
        Uri avatarUri = ContentUris.withAppendedId(uri, id);
        // The contact URI is the base URI with the id appended, e.g. id 42 gives .../42; a null
        // stream means the contact has no photo.
        InputStream in = Reflection._Contacts.openContactPhotoInputStream(this.context.getContentResolver(), avatarUri, false);
        if (in == null) {
            return null;
        }

        // Decode bitmap
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            // Closed whether or not decoding succeeded; a close failure is only logged and does
            // not hide a decoded bitmap.
            in.close();
        }
        catch (IOException ex) {
            Debug.ex(ex, false);
        }
        // decodeStream returns null for data it cannot decode, which is reported the same as no
        // photo.
        return (bitmap != null) ? new AndroidDrawable(bitmap) : null;
    }

    /**
     * Notifies listener update complete.
     *
     * @param people loaded people
     */
    protected void complete(GVector<GPerson> people) {
        // Set people
        this.people = people;

        // Reset
        this.refreshTask = null;

        // Read once into a local so stop() clearing the field between the test and the call cannot
        // lead to a null call.
        GContactsListener listener = this.listener;
        if (listener != null) {
            // Called after people and refreshTask are updated, so the listener can read
            // getPeople() and call refresh() again from inside the callback.
            listener.contactsProviderUpdateComplete(this);
        }
    }

    //==============================================================================================
    // NestedContactsLoader
    //==============================================================================================

    /**
     * Runs on thread pool.
     */
    private static class ContactsLoader implements Runnable {
        // Phone contact type
        private final int PHONE_TYPE = 0;

        // Email contact type
        private final int EMAIL_TYPE = 1;

        /**
         * Gives the loader access to the context and handler; the result goes back through
         * PeopleDelivery.
         */
        private AndroidContactsProvider owner;
        /**
         * Filled only on the pool thread and handed over whole once loading ends.
         */
        private GVector<GPerson> people;

        /**
         * Constructor.
         *
         * @param owner provider that receives the result
         */
        public ContactsLoader(AndroidContactsProvider owner) {
            this.owner = owner;
            // Each loader builds its own list, so a superseded load never touches the provider's
            // current one.
            this.people = new GVector<GPerson>();
        }

        /**
         * Run
         */
        @Override
        public void run() {
            // Load contacts
            loadContacts();

            // Pass back on handler thread
            owner._handler.post(new PeopleDelivery(owner, people));
        }

        /**
         * Loads contacts from the contacts content provider.
         */
        private void loadContacts() {
            // Three separate queries are merged below instead of one joined query.
            ContentResolver contentResolver = owner.context.getContentResolver();
            Cursor phone = null;
            Cursor email = null;
            Cursor postal = null;

            // Any failure is logged, the cursors are closed in finally, and the people gathered so
            // far are still sorted and delivered.
            try {
                // Query phone
                if (!Thread.interrupted()) {
                    // A query skipped because of an interrupt leaves its cursor null, and it then
                    // counts as empty.
                    phone = contentResolver.query(ContactsSchema.PHONE_URI, ContactsSchema.PHONE_PROJECTION, null, null, ContactsSchema.PHONE_SORT_ORDER);
                }

                // Query email
                if (!Thread.interrupted()) {
                    email = contentResolver.query(ContactsSchema.EMAIL_URI, ContactsSchema.EMAIL_PROJECTION, null, null, ContactsSchema.EMAIL_SORT_ORDER);
                }

                // Query postal address
                if (!Thread.interrupted()) {
                    // Only the postal query passes a selection; the phone and e-mail queries
                    // return all rows of their kind.
                    postal = contentResolver.query(ContactsSchema.POSTAL_URI, ContactsSchema.POSTAL_PROJECTION, ContactsSchema.POSTAL_SELECTION_RESERVED, null, ContactsSchema.POSTAL_SORT_ORDER);
                }

                // Move to first entry
                boolean phoneAlive = (phone == null) ? false : phone.moveToFirst();
                // moveToFirst() returns false for an empty cursor, so a source with no rows starts
                // out exhausted.
                boolean emailAlive = (email == null) ? false : email.moveToFirst();
                boolean postalAlive = (postal == null) ? false : postal.moveToFirst();

                // Until empty
                String emailDisplay = null;
                // Each cursor has a cached head row (id, display, first and last names); a null
                // display means the current row has not been read yet.
                String emailFirst = null;
                String emailLast = null;
                String phoneDisplay = null;
                String phoneFirst = null;
                String phoneLast = null;
                String postalDisplay = null;
                String postalFirst = null;
                String postalLast = null;
                // Integer.MAX_VALUE marks no pending row, so an exhausted cursor can never win the
                // smallest-id comparison below.
                int emailId = Integer.MAX_VALUE;
                int phoneId = Integer.MAX_VALUE;
                int postalId = Integer.MAX_VALUE;
                // The person currently being filled; consecutive rows with its id are merged into
                // it.
                GPerson person = null;

                // For each contact
                while (true) {
                    // Runs until all three cursors are exhausted, consuming one row per pass.
                    if (!phoneAlive && !emailAlive && !postalAlive) {
                        break;
                    }
                    // An interrupt ends the loop early, keeping the people built so far.
                    if (!Thread.interrupted()) {
                        // Get first e-mail
                        if (emailAlive && emailDisplay == null) {
                            // Columns 0 to 3 are read as id, display name, first name and last
                            // name, the same order for all three cursors.
                            emailId = email.getInt(0);
                            emailDisplay = Helpers.safeStr(email.getString(1));
                            emailFirst = Helpers.safeStr(email.getString(2));
                            emailLast = Helpers.safeStr(email.getString(3));
                        }

                        // Get first phone number
                        if (phoneAlive && phoneDisplay == null) {
                            phoneId = phone.getInt(0);
                            phoneDisplay = Helpers.safeStr(phone.getString(1));
                            phoneFirst = Helpers.safeStr(phone.getString(2));
                            phoneLast = Helpers.safeStr(phone.getString(3));
                        }

                        // Get first postal address
                        if (postalAlive && postalDisplay == null) {
                            postalId = postal.getInt(0);
                            postalDisplay = Helpers.safeStr(postal.getString(1));
                            postalFirst = Helpers.safeStr(postal.getString(2));
                            postalLast = Helpers.safeStr(postal.getString(3));
                        }

                        // Phone contact next?
                        if (phoneAlive && ((phoneId <= emailId) && (phoneId <= postalId))) {
                            // Person changed?
                            if (person == null || person.getId() != phoneId) {
                                // Create new person
                                person = new PersonLocal(phoneId, phoneFirst, phoneLast, phoneDisplay, null);
                                // A new person is started only when the winning id differs from
                                // the last person's, so the merge relies on each cursor yielding
                                // rows ascending by contact id. Example: phone ids 5,5,7, e-mail
                                // 5, no postal: phone 5 wins the tie, creating person 5; the next
                                // phone 5 joins it; then e-mail 5 beats phone 7 and also joins;
                                // finally phone 7 creates person 7.
                                people.addElement(person);
                            }

                            // Add phone
                            String label = contactLabel(PHONE_TYPE, phone.getInt(4));
                            // Column 4 holds the type index used for the label and column 6 the
                            // value; a row with an empty value still creates its person but adds
                            // no contact.
                            String value = phone.getString(6);
                            if (!Helpers.isEmpty(value)) {
                                person.addContact(new ContactPhone(label, value));
                            }

                            // Move to next
                            phoneAlive = phone.moveToNext();

                            // Reset
                            phoneDisplay = null;
                            // Clearing the display makes the next pass read the new head row; if
                            // the cursor is exhausted the id stays at MAX_VALUE.
                            phoneId = Integer.MAX_VALUE;

                            // Restarts the pass so the comparison uses fresh heads; ties go to
                            // phone, then e-mail, then postal.
                            continue;
                        }

                        // Email next?
                        if (emailAlive && ((emailId <= phoneId) && (emailId <= postalId))) {
                            // Person changed?
                            if (person == null || person.getId() != emailId) {
                                // Create new person
                                person = new PersonLocal(emailId, emailFirst, emailLast, emailDisplay, null);
                                // Same merge rule as for phone rows: an e-mail row with the
                                // current person's id joins that person.
                                people.addElement(person);
                            }

                            // Add email
                            String label = contactLabel(EMAIL_TYPE, email.getInt(4));
                            // Empty addresses are skipped.
                            String value = email.getString(6);
                            if (!Helpers.isEmpty(value)) {
                                person.addContact(new ContactEmail(label, value));
                            }

                            // Move to next
                            emailAlive = email.moveToNext();

                            // Reset
                            emailDisplay = null;
                            // Same reset as for phone rows, so the next e-mail row is read on the
                            // next pass.
                            emailId = Integer.MAX_VALUE;

                            continue;
                        }

                        // Postal address next?
                        if (postalAlive && ((postalId <= phoneId) && (postalId <= emailId))) {
                            // Person changed?
                            if (person == null || person.getId() != postalId) {
                                // Create new person
                                person = new PersonLocal(postalId, postalFirst, postalLast, postalDisplay, null);
                                people.addElement(person);
                            }

                            // Add postal address
                            String label = postal.getString(5);
                            // Postal rows take their label straight from column 5 instead of
                            // mapping a type index through contactLabel().
                            String value = postal.getString(6);
                            if (!Helpers.isEmpty(value)) {
                                person.addContact(new ContactPostal(label, value));
                            }

                            // Move to next
                            postalAlive = postal.moveToNext();

                            // Reset
                            postalDisplay = null;
                            // Same reset as for the other two cursors.
                            postalId = Integer.MAX_VALUE;

                            // Continuing here is what lets the loop end only when all three
                            // cursors are exhausted.
                            continue;
                        }
                    } else {
                        // Reached only when interrupted.
                        break;
                    }
                }
            } catch (Throwable t) {
                // Errors are logged and swallowed, so the owner always gets a delivery, possibly
                // partial or empty.
                Debug.ex(t, false);
            } finally {
                // Each cursor is closed here whether the loop ended normally, by interrupt or by
                // an exception.
                if (phone != null) {
                    phone.close();
                }
                if (email != null) {
                    email.close();
                }
                if (postal != null) {
                    postal.close();
                }
            }

            // Sort people
            if (people.length() > 1) {
                // Sorting is skipped for zero or one person; otherwise the order is by normalized
                // name, with the type rank breaking ties.
                Collections.sort(people, new PersonComparator());
            }
        }

        /**
         * Returns a label for a given contact type and type index.
         *
         * @param type PHONE_TYPE or EMAIL_TYPE
         * @param index type index reported by the contacts provider
         * @return label, or null if unknown
         */
        private String contactLabel(int type, int index) {
            // An unknown type gives null at once. A phone index matched below returns its label;
            // any other phone index falls through to the e-mail checks after the switch.
            switch (type) {
                case PHONE_TYPE:
                    switch (index) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: return "custom";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: return "home";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: return "mobile";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: return "work";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: return "work fax";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: return "home fax";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: return "pager";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: return "other";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK: return "callback";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CAR: return "car";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN: return "company main";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN: return "ISDN";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: return "main";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX: return "other fax";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO: return "radio";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX: return "telex";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD: return "TTY/TDD";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: return "work mobile";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER: return "work pager";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT: return "assistant";
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MMS: return "MMS";
                        default:
                            break;
                    }
                    break;
                case EMAIL_TYPE:
                    break;
                default:
                    return null;
            }

            // E-mail type indices map to their labels, e.g. Email.TYPE_WORK gives "work"; an
            // unmatched index gives null.
            if (index == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) return "custom";
            if (index == ContactsContract.CommonDataKinds.Email.TYPE_HOME) return "home";
            if (index == ContactsContract.CommonDataKinds.Email.TYPE_WORK) return "work";
            if (index == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) return "other";
            if (index == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) return "mobile";
            return null;
        }

        //==========================================================================================
        // NestedPersonComparator
        //==========================================================================================

        private static class PersonComparator implements Comparator {
            @Override
            public int compare(Object o1, Object o2) {
                // Raw Comparator, so every element must be a GPerson or the cast fails during
                // sorting.
                return comparePersons((GPerson)o1, (GPerson)o2);
            }

            public int comparePersons(GPerson lhs, GPerson rhs) {
                // Names go through Helpers.safeStr before String.compareTo, which orders by UTF-16
                // code units and so is case-sensitive.
                int ret = Helpers.safeStr(lhs.getNormalizedName()).compareTo(Helpers.safeStr(rhs.getNormalizedName()));   // Compare names
                if (ret != 0) {
                    return ret;
                }
                if (ret == 0) {
                    // Local people rank 0 and every other type 2, so on equal names local people
                    // come first; the loader only creates PersonLocal, so its own entries always
                    // tie here.
                    ret = typeRank(lhs.getClass()) - typeRank(rhs.getClass());                              // Compare types
                }
                return ret;
            }

            int typeRank(Class<? extends GPerson> type) {
                if (PersonLocal.class == type) {
                    return 0;
                }
                return 2;
            }
        };
    }

    //==============================================================================================
    // NestedPeopleDelivery
    //==============================================================================================

    /**
     * Delivers loaded people to the owner.
     */
    private static class PeopleDelivery implements Runnable {
        /**
         * Carries the finished list from the pool thread to the handler thread.
         */
        private AndroidContactsProvider owner;
        private GVector<GPerson> people;

        /**
         * Constructor.
         *
         * @param owner provider that receives the result
         * @param people loaded people
         */
        public PeopleDelivery(AndroidContactsProvider owner, GVector<GPerson> people) {
            this.owner = owner;
            this.people = people;
        }

        /**
         * Run
         */
        @Override
        public void run() {
            // Runs on the handler thread, so complete() and the listener callback stay on that
            // thread.
            owner.complete(people);
        }
    }

    //==============================================================================================
    // NestedContactsObserver
    //==============================================================================================

    /**
     * Receives content change notifications from the Contacts content provider.
     */
    private class ContactsObserver extends ContentObserver {
        /**
         * Constructor.
         */
        public ContactsObserver() {
            // With no Handler, onChange is called on whatever thread delivers the notification,
            // not on the provider's handler.
            super(null);
        }

        /**
         * Invoked when something observed actually changes.
         *
         * @param selfChange whether the change was caused by this process
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only marks the change; the reload happens when setActive(true) is called.
            contactsChanged = true;
        }

        /**
         * Receive self notifications of changes as well.
         *
         * @return true
         */
        @Override
        public boolean deliverSelfNotifications() {
            // Changes made by this process also set the change flag.
            return true;
        }
    }
}
/** @endcond */
