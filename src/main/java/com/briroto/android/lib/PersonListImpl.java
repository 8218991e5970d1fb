/*
 * search() gives a SearchJob the people, the normalized query and the span, and queues it. The job
 * scans on the queue and, through the handler, calls back searchComplete, which swaps in the
 * results and raises event 15 on this list's sink. _job holds the only search whose results are
 * accepted, so abort() and a newer search both cause the old job's results to be ignored. The
 * event sink and context methods all forward to one CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Runs its query over the merged people on the contacts job queue. A person matches when the
 * normalized query is part of one of the person's normalized names or contact addresses; a blank
 * query matches everyone. Only the latest search counts: a new search or abort drops the one
 * still running.
 */
class PersonListImpl implements GPersonListPrivate
{
    public PersonListImpl(GBrirotoPrivate briroto, GJobQueue jobQueue, String query, int span)
    {
        _briroto = briroto;
        _jobQueue = jobQueue;
        _query = query;
        _span = span;
        _people = new GVector<GPerson>();
        _sink = new CommonSink(Helpers.staticString("PersonList"));
    }

    @Override
    public String getQuery()
    {
        return _query;
    }

    @Override
    public int getSpan()
    {
        return _span;
    }

    @Override
    public GArray<GPerson> getPeople()
    {
        return _people;
    }

    @Override
    public void search(GVector<GPerson> people)
    {
        abort();
        // The query is normalized with PersonBase.getNormalizedName, so its case and spacing do
        // not matter. A blank query normalizes to null, which matches every person.
        _job = new SearchJob(Helpers.wrapThis(this), people, PersonBase.getNormalizedName(_query), _span);
        _jobQueue.addJob(_job);
    }

    @Override
    public void abort()
    {
        if (null != _job)
        {
            // The job is aborted, taken off the queue and forgotten, so any later searchComplete
            // from it is ignored.
            _job.abort();
            _jobQueue.removeJob(_job);
            _job = null;
        }
    }

    private void searchComplete(SearchJob job, GVector<GPerson> people)
    {
        // A result from any job other than the current one is stale and dropped, for example one
        // that finished just as a new search replaced it.
        if (job != _job)
        {
            return;
        }
        _job = null;
        // The results vector replaces the list wholesale, so getPeople returns this new vector
        // rather than an updated old one.
        _people = people;
        eventsOccurred(_briroto, 15, 1, Helpers.wrapThis(this));
    }

    private static class SearchJob extends BaseJob
    {
        public SearchJob(PersonListImpl list, GVector<GPerson> people, String query, int span)
        {
            _list = list;
            _people = people;
            _query = query;
            _span = span;
            _results = new GVector<GPerson>();
        }

        @Override
        public boolean useHandler()
        {
            // Results are handed to the list on the handler thread.
            return true;
        }

        @Override
        public void onProcess()
        {
            int count = _people.size();
            // _aborted is checked before each person, so an abort stops the scan between people.
            for (int ii = 0; (ii < count) && !_aborted; ++ii)
            {
                // A span of 0 or less means no limit. With span 20 the scan stops after the
                // twentieth match, keeping the first 20 in input order.
                if ((_span > 0) && (_results.size() >= _span))
                {
                    break;
                }
                GPerson person = _people.elementAt(ii);
                if (matches(person))
                {
                    _results.addElement(person);
                }
            }
        }

        @Override
        public void onComplete()
        {
            // An aborted job reports nothing, so its partial results never reach the list.
            if (!_aborted)
            {
                _list.searchComplete(this, _results);
            }
        }

        private boolean matches(GPerson person)
        {
            // A null query is what a null or blank search string normalizes to, so it matches
            // everyone.
            if (null == _query)
            {
                return true;
            }
            if (contains(person.getNormalizedName()) ||
                contains(person.getNormalizedFirstName()) ||
                contains(person.getNormalizedLastName()) ||
                contains(person.getNormalizedCompany()))
            {
                return true;
            }
            GArray<GContact> contacts = person.getContacts();
            int count = contacts.length();
            for (int ii = 0; ii < count; ++ii)
            {
                if (contains(contacts.at(ii).getNormalizedAddress()))
                {
                    return true;
                }
            }
            return false;
        }

        private boolean contains(String value)
        {
            // This is a plain substring test: the query "ann" matches both "joanne" and "ann
            // smith". Matching ignores case only as far as the person's normalized fields are
            // lower-cased.
            return (null != value) && (-1 != value.indexOf(_query));
        }

        private PersonListImpl _list;
        private GVector<GPerson> _people;
        private String _query;
        private int _span;
        private GVector<GPerson> _results;
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        // The wrapped list, not the sink, is passed as the source, so listeners see the list.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, events, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object value)
    {
        _sink.associateContext(key, value);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private GBrirotoPrivate _briroto;
    private GJobQueue _jobQueue;
    private String _query;
    private int _span;
    private GVector<GPerson> _people;
    private SearchJob _job;
    private CommonSink _sink;
}
