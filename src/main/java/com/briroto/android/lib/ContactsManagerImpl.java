package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GContactsListener;
import com.briroto.android.hal.GContactsProvider;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Comparator;
import java.util.Enumeration;

class ContactsManagerImpl implements GContactsManager
{
    /**
     * Compare two {@link GPerson} objects
     */
    private interface PersonComparator extends Comparator<GPerson>
    {
    }

    /**
     * Compares people by their full name, or by first or last name depending on the sort order,
     * falling back to the other name part and then to the company.
     */
    public static class PersonNameComparator implements PersonComparator
    {
        /**
         * sortOrder 2 compares full names, with null taken as empty. Otherwise 1 picks the first
         * name and any other value the last name, each falling back to the other part and then to
         * the company.
         */
        public int compareNames(GPerson a, GPerson b)
        {
            if (sortOrder == 2)
            {
                return Platform.compareStrings(Helpers.safeStr(a.getNormalizedName()), Helpers.safeStr(b.getNormalizedName()));
            }

            String aName = sortOrder == 1 ? a.getNormalizedFirstName() : a.getNormalizedLastName();
            if (aName == null)
            {
                aName = sortOrder == 1 ? a.getNormalizedLastName() : a.getNormalizedFirstName();
                if (aName == null)
                {
                    aName = a.getNormalizedCompany();
                }
            }

            String bName = sortOrder == 1 ? b.getNormalizedFirstName() : b.getNormalizedLastName();
            if (bName == null)
            {
                bName = sortOrder == 1 ? b.getNormalizedLastName() : b.getNormalizedFirstName();
                if (bName == null)
                {
                    bName = b.getNormalizedCompany();
                }
            }

            if ((aName != null) && (bName != null))
            {
                return Platform.compareStrings(aName, bName);
            }

            // A named person sorts before an unnamed one, e.g. "ann" against null gives -1; two
            // unnamed people compare equal.
            return (aName != null) ? -1 : ( (bName != null) ? 1 : 0 );
        }

        /** {@inheritDoc} */
        @Override
        public int compare(GPerson o1, GPerson o2)
        {
            return compareNames(o1, o2);
        }

        public PersonNameComparator(int priority)
        {
            // Remember the sort priority
            sortOrder = priority;
        }

        private int sortOrder;
    }

    /**
     * Each provider gets its own listener, but every listener checks all providers.
     */
    private static class ContactsProviderListener implements GContactsListener
    {
        public ContactsProviderListener(ContactsManagerImpl manager)
        {
            mgr = manager;
        }

        @Override
        public void contactsProviderUpdateComplete(GContactsProvider provider)
        {
            // No merge starts until every provider has a non-null people list; after that, each
            // completion starts a new merge.
            boolean all = true;
            int length = mgr.providers.length();
            for (int ii=0; ii<length; ++ii)
            {
                GContactsProvider p = mgr.providers.at(ii);
                if (p.getPeople() == null)
                {
                    all = false;
                }
            }

            // Run if all of the providers have updated and we can now merge this data.
            if (all)
            {
                mgr.merge();
            }
        }

        private ContactsManagerImpl mgr;
    }

    /**
     * Copies each provider's list in the constructor, merges on the job queue, then hands the
     * result to the manager in onComplete.
     */
    private static class MergeContactsJob extends BaseJob
    {
        public MergeContactsJob(ContactsManagerImpl mgr, GImageCache imageCache)
        {
            manager = mgr;
            this.imageCache = imageCache;
            int count = 0, length = manager.providers.length();
            providerPeople = new GVector<GVector<GPerson>>(length);
            for (int ii=0; ii<length; ++ii)
            {
                GVector<GPerson> people = manager.providers.at(ii).getPeople();
                providerPeople.addElement(people);
                // Requires every provider to have a non-null list, which the provider listener
                // checks before merge is called.
                count += people.length();
            }

            // There should be one person per entry.
            mergedPeople = new GVector<GPerson>(count);

            // Abuse the hash table to help with finding people by their name.
            peopleByName = new GHashtable<String, GPerson>(count);
        }

        /** {@inheritDoc} */
        @Override
        public boolean useHandler()
        {
            // Run on the handler thread.
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public void onProcess()
        {
            // Merge the contacts here.
            mergeProviders();
        }

        /** {@inheritDoc} */
        @Override
        public void onAbort()
        {
        }

        /** {@inheritDoc} */
        @Override
        public void onComplete()
        {
            // Post back to the manager
            manager.setPeople(mergedPeople);
        }

        /**
         * Merge all of the contacts into a unified list
         */
        private void mergeProviders()
        {
            String name;
            GPerson person, target;
            GImagePrivate avatar;
            GHashtable<String,GPerson> people = peopleByName;
            GVector<GPerson> people2;

            // For each provider.
            int ii, count, jj, length = providerPeople.length();
            for (ii=0; ii<length; ++ii)
            {
                // For each person.
                people2 = providerPeople.at(ii);
                count = people2.size();
                for (jj=0; jj<count; ++jj)
                {
                    person = people2.elementAt(jj);

                    // Attach memory cache.
                    avatar = (GImagePrivate)person.getAvatar();
                    if (null != avatar)
                    {
                        avatar.attachCache(imageCache);
                    }

                    // If necessary, merge in contact.
                    name = person.getNormalizedName();
                    // People without a normalized name are never merged and go straight into the
                    // result.
                    if (name != null)
                    {
                        target = people.get(name);

                        // Add new person/merge
                        if (target != null)
                        {
                            // Merging stops once the existing entry's span reaches 16; later
                            // people with that name are then discarded.
                            if (target.getSpan() < 16)
                            {
                                // Each merge wraps the previous result, so three same-named
                                // entries become MergedPerson(MergedPerson(a, b), c).
                                person = new MergedPerson(target, person);
                            }
                            else
                            {
                                person = target;
                            }
                        }

                        // Add/replace target.
                        people.put(name, person);
                    }
                    else
                    {
                        mergedPeople.addElement(person);
                    }
                }
            }

            // Loop over people and put them in a vector.
            for (Enumeration<String> e = people.keys(); e.hasMoreElements();)
            {
                person = people.get(e.nextElement());
                mergedPeople.addElement(person);
            }

            // Sort the contacts
            mergedPeople.sort(new PersonNameComparator(Platform.getContactsSortOrder()));
        }

        private ContactsManagerImpl manager;
        private GVector<GPerson> mergedPeople;
        private GVector<GVector<GPerson>> providerPeople;
        private GHashtable<String,GPerson> peopleByName;
        private GImageCache imageCache;
    }

    @Override
    public void start(GBriroto briroto)
    {
        // Handle hook up to briroto.
        _briroto = (GBrirotoPrivate)briroto;
        _handler = briroto.getHandler();

        // Setup queue for data manipulation.
        _jobQueue = new ThreadedJobQueue(_handler);
        _jobQueue.start(2);

        // Start up the providers.
        ContactsProviderListener listener;
        int ii, length = providers.length();
        for (ii=0; ii<length; ++ii)
        {
            listener = new ContactsProviderListener(Helpers.wrapThis(this));
            providers.at(ii).start(listener, _handler);
        }
    }

    @Override
    public void stop()
    {
        // Reset.
        clear();
        // Searches are aborted and lookups dropped before the queue is stopped.
        _jobQueue.stop(true);
        _jobQueue = null;
        int length = providers.length();
        for (int ii=0; ii<length; ++ii)
        {
            providers.at(ii).stop();
        }
        // Providers are discarded on stop, so after a restart they must be added again through
        // addProvider.
        providers.removeAllElements();
        cachedPeople = null;
        _handler = null;
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        int length = providers.length();
        for (int ii=0; ii<length; ++ii)
        {
            providers.at(ii).setActive(active);
        }
    }

    @Override
    public void addProvider(GContactsProvider provider)
    {
        // Add the provider to the list
        providers.addElement(provider);

        // If this is live, start it up.
        if (_briroto != null)
        {
            ContactsProviderListener listener = new ContactsProviderListener(Helpers.wrapThis(this));
            provider.start(listener, _handler);
        }
    }

    @Override
    public void refresh()
    {
        // Refresh all of the providers.
        int length = providers.length();
        for (int ii=0; ii<length; ++ii)
        {
            providers.at(ii).refresh();
        }
    }

    @Override
    public GPersonList getPersonList(String query, int span)
    {
        // If not active, just return.
        if (null == _briroto)
            return null;

        // Create person list, add to search lists, and seed with results.
        GPersonListPrivate list = new PersonListImpl(_briroto, _jobQueue, query, span);
        searchLists.addElement(list);
        // New lists are seeded at once when a merged list exists; otherwise rerunSearches seeds
        // them after the first merge.
        if (null != cachedPeople)
            list.search(cachedPeople);

        return list;
    }

    @Override
    public void abort(GPersonList list)
    {
        GPersonListPrivate listPrivate = (GPersonListPrivate)list;
        listPrivate.abort();
        searchLists.removeElement(listPrivate);
    }

    @Override
    public void findPeopleForInvites(GArray<GInvite> invites, GEvent event)
    {
        // If not active, just return.
        if (null == _briroto)
            return;

        // Try and map invites to people. Add to queue.
        GPeopleHolder holder = new InvitePersonMatcher(_briroto, invites, event);
        // Holders wait only while no merge has completed; once one has, an empty result drops the
        // invites without queuing a job.
        if (null != cachedPeople)
        {
            if (cachedPeople.length() > 0)
            {
                // Attach people and add to job queue.
                holder.setPeople(cachedPeople);
                _jobQueue.addJob((GJob)holder);
            }
        }
        else
        {
            lookupHolders.addElement(holder);
        }
    }

    @Override
    public void clear()
    {
        clearSearch();
        clearLookup();
    }

    @Override
    public void clearSearch()
    {
        int ii, length = searchLists.size();
        for (ii=0; ii<length; ++ii)
        {
            GPersonListPrivate pp = searchLists.elementAt(ii);
            pp.abort();
        }
        searchLists.removeAllElements();
    }

    @Override
    public void clearLookup()
    {
        lookupHolders.removeAllElements();
    }

    /**
     * Rerun the searches.
     */
    private void rerunSearches()
    {
        // If we have contacts, then rerun the searches.
        if (cachedPeople != null)
        {
            int ii, length = searchLists.size();
            GPersonListPrivate list;
            for (ii=0; ii<length; ++ii)
            {
                list = searchLists.elementAt(ii);
                list.search(cachedPeople);
            }
        }
    }

    /**
     * Resolve any lookups that were pending.
     */
    private void resolveLookups()
    {
        if (cachedPeople != null)
        {
            int ii, length;
            GPeopleHolder holder;

            // Try and get the cache to attach.
            if (cachedPeople.length() > 0)
            {
                // Attach people and add to job queue.
                length = lookupHolders.size();
                for (ii=0; ii<length; ++ii)
                {
                    holder = lookupHolders.elementAt(ii);
                    holder.setPeople(cachedPeople);
                    _jobQueue.addJob((GJob)holder);
                }
            }

            // Clear.
            clearLookup();
        }
    }

    /**
     * Merge the information from various providers.
     */
    private void merge()
    {
        // Merges requested after stop are ignored.
        if (null == _briroto)
            return;
        MergeContactsJob job = new MergeContactsJob(Helpers.wrapThis(this), _briroto.getImageCache());
        _jobQueue.addJob(job);
    }

    /**
     * Searches are rerun before pending lookups are queued.
     */
    private void setPeople(GVector<GPerson> people)
    {
        // Update the cached people.
        cachedPeople = people;

        // Rerun the searches.
        rerunSearches();

        // Resolve any lookups.
        resolveLookups();
    }

    private GVector<GContactsProvider> providers = new GVector<GContactsProvider>();   // List of contacts providers
    private GVector<GPersonListPrivate> searchLists = new GVector<GPersonListPrivate>();  // Active searches
    private GBrirotoPrivate _briroto;                   // Briroto instance
    private GHandler _handler;
    private GJobQueue _jobQueue;
    private GVector<GPeopleHolder> lookupHolders = new GVector<GPeopleHolder>();
    private GVector<GPerson> cachedPeople = null;       // Cached list of people
}
