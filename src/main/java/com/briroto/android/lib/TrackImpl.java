/*
 * Keeps a track as two lists of locations: every location held, and the subset marked new, which
 * add, merge and trim keep in step and the owner replaces through setNewLocations. Recording goes
 * through add and trim, which assume the oldest location comes first; building goes through
 * addCore, and merge folds another track's earlier locations in by time. The getters hand out the
 * very lists the track holds, so a caller's changes show in the track. Persistence writes source,
 * distance and a points string, and decode rebuilds only the locations from that string.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;

import java.util.ListIterator;

/**
 * Time-ordered list of locations. The new locations are the ones added since the owner last
 * reset them, so a viewer can draw only what changed.
 */
public class TrackImpl implements GTrackPrivate
{
    public TrackImpl()
    {
        this(0);
    }

    /**
     * source: 1 Google directions, 3 HERE, 4 the SDK's own route server, 0 recorded locations.
     */
    public TrackImpl(int source)
    {
        _source = source;
        _locations = new GLinkedList<GLocation>();
        _newLocations = new GLinkedList<GLocation>();
    }

    // GTrack

    @Override
    public int length()
    {
        return _locations.size();
    }

    @Override
    public GList<GLocation> getLocations()
    {
        return _locations;
    }

    @Override
    public GList<GLocation> getNewLocations()
    {
        return _newLocations;
    }

    @Override
    public int getDistance()
    {
        return _distance;
    }

    // GTrackPrivate

    @Override
    public GLinkedList<GLocation> getLocationsRaw()
    {
        return _locations;
    }

    @Override
    public GLinkedList<GLocation> getNewLocationsRaw()
    {
        return _newLocations;
    }

    /**
     * The list is taken over, not copied.
     */
    @Override
    public void setLocations(GLinkedList<GLocation> locations)
    {
        // Only the full list is replaced; the new locations are left as they were.
        _locations = (null != locations) ? locations : new GLinkedList<GLocation>();
    }

    /**
     * null empties the new locations.
     */
    @Override
    public void setNewLocations(GLinkedList<GLocation> locations)
    {
        _newLocations = (null != locations) ? locations : new GLinkedList<GLocation>();
    }

    @Override
    public int getSource()
    {
        return _source;
    }

    @Override
    public void setSource(int source)
    {
        _source = source;
    }

    @Override
    public void setDistance(int distance)
    {
        _distance = distance;
    }

    /**
     * Appends without touching the new locations; used while a track is being built.
     */
    @Override
    public void addCore(GLocation location)
    {
        _locations.addLast(location);
    }

    /**
     * Appends a recorded location, which also becomes a new location. A location without a time
     * is stored as a copy stamped with the given time.
     */
    @Override
    public void add(GLocation location, long time)
    {
        if (!location.hasTime())
        {
            // The copy leaves the caller's location unchanged; the cast relies on clone returning
            // a GLocationPrivate.
            GLocationPrivate stamped = (GLocationPrivate)location.clone();
            stamped.setTime(time);
            location = stamped;
        }
        // The same object goes into both lists, so trim can find it and drop it from the new
        // locations as well.
        _locations.addLast(location);
        _newLocations.addLast(location);
    }

    /**
     * Drops the locations older than length before time, from both lists. With keepLast the
     * newest location stays even when it is older.
     */
    @Override
    public void trim(long time, boolean keepLast, long length)
    {
        // Example: time 100000 and length 30000 give a cutoff of 70000, so locations stamped
        // before 70000 go, oldest first, and the loop stops at the first one at or after it.
        long cutoff = time - length;
        while (!_locations.isEmpty() && (_locations.getFirst().getTime() < cutoff))
        {
            // With one location left and keepLast set, it stays however old it is; without
            // keepLast the track can end up empty.
            if (keepLast && (1 == _locations.size()))
            {
                break;
            }
            // The removed location is also taken out of the new locations, so a dropped point does
            // not linger as new.
            _newLocations.remove(_locations.removeFirst());
        }
    }

    /**
     * Inserts, in time order, each location of the other track up to cutoff whose time this
     * track does not hold yet. The inserted locations become the new locations.
     */
    @Override
    public void merge(GTrackPrivate other, long cutoff)
    {
        GLinkedList<GLocation> added = new GLinkedList<GLocation>();
        // The other track is read in its own order and taken as time-ordered, so its first
        // location past cutoff ends the loop.
        for (GLocation location : other.getLocationsRaw())
        {
            long time = location.getTime();
            if (time > cutoff)
            {
                break;
            }

            // Find the first location that is not older than this one.
            ListIterator<GLocation> it = _locations.listIterator();
            boolean present = false;
            // Each location rescans from the head. Example: times 10, 20, 30 here and 15, 20, 40
            // in the other track with cutoff 35: 15 goes before 20, 20 is already held and
            // skipped, 40 ends the loop, and the new locations become just 15.
            while (it.hasNext())
            {
                long current = it.next().getTime();
                if (current >= time)
                {
                    present = (current == time);
                    // Stepping back leaves the iterator before the later location, so add inserts
                    // in front of it; when no location is as late, the iterator sits at the end
                    // and add appends.
                    it.previous();
                    break;
                }
            }
            if (!present)
            {
                // The other track's location object itself is inserted, so both tracks share it.
                it.add(location);
                added.addLast(location);
            }
        }
        // Locations that were new before the merge stop being new.
        _newLocations = added;
    }

    // GPersistable

    /**
     * Written as the "route" property is: the points in the TrackStringCodec format, so they keep
     * micro-degree precision and lose their times.
     */
    @Override
    public void encode(GPrimitive output, int flags)
    {
        output.put(Helpers.staticString("src"), _source);
        output.put(Helpers.staticString("distance"), _distance);
        // With no points string the key is left out, and decode then yields a track with no
        // locations.
        String points = TrackStringCodec.encode(this);
        if (null != points)
        {
            output.put(Helpers.staticString("points"), points);
        }
    }

    @Override
    public void decode(GPrimitive input)
    {
        _source = (int)input.getLong(Helpers.staticString("src"));
        _distance = (int)input.getLong(Helpers.staticString("distance"));
        // Both lists are reset first so nothing from before decode survives; the new locations
        // stay empty.
        _locations = new GLinkedList<GLocation>();
        _newLocations = new GLinkedList<GLocation>();
        GTrackPrivate points = (GTrackPrivate)TrackStringCodec.decode(input.getString(Helpers.staticString("points")));
        if (null != points)
        {
            _locations = points.getLocationsRaw();
        }
    }

    private int _source;
    private int _distance;
    private GLinkedList<GLocation> _locations;
    private GLinkedList<GLocation> _newLocations;
}
