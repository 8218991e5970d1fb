package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * A decorator GArray implementation that converts between types on the fly.
 */
class ConvertingArray<FROM, TO> implements GArray<TO>
{
    private GArray<FROM> source;
    private Converter<FROM, TO> converter;

    /**
     * Creates a new converting array.
     *
     * @param source The source array to decorate
     * @param converter The conversion strategy
     */
    public ConvertingArray(GArray<FROM> source, Converter<FROM, TO> converter)
    {
        this.source = source;
        this.converter = converter;
    }

    /**
     * The length always tracks the source, since this array holds no elements of its own.
     */
    @Override
    public int length()
    {
        return source.length();
    }

    /**
     * Converts on every access and caches nothing, so repeated calls run the converter again and
     * may return different objects.
     */
    @Override
    public TO at(int index)
    {
        FROM from = source.at(index);
        return converter.convert(from);
    }

    /**
     * The enumeration and the iterator below are lazy wrappers; each element is converted only
     * when it is fetched, nulls included.
     */
    @Override
    public Enumeration<TO> elements()
    {
        return new ConvertingEnumeration(source.elements(), converter);
    }

    /**
     * Unlike the view, the clone is a snapshot: each element is converted once into a new vector,
     * and later changes to the source do not reach it.
     */
    @Override
    public GArray<TO> clone()
    {
        int length = source.length();
        GVector<TO> newVector = new GVector<TO>(length);
        for (int ii = 0; ii < length; ++ii)
        {
            FROM at = source.at(ii);
            TO converted = converter.convert(at);
            newVector.addElement(converted);
        }
        return newVector;
    }

    @Override
    public Iterator<TO> iterator()
    {
        return new ConvertingIterator(source.iterator(), converter);
    }

    /**
     * A converting Iterator for use with a converting array.
     */
    private class ConvertingIterator implements Iterator<TO>
    {
        private Iterator<FROM> sourceIterator;
        private Converter<FROM, TO> converter;


        /**
         * Creates a new converting iterator.
         *
         * @param sourceIterator The source iterator to decorate
         * @param converter The conversion strategy
         */
        public ConvertingIterator(Iterator<FROM> sourceIterator, Converter<FROM, TO> converter)
        {
            this.sourceIterator = sourceIterator;
            this.converter = converter;
        }

        @Override
        public boolean hasNext()
        {
            return sourceIterator.hasNext();
        }

        @Override
        public TO next()
        {
            return converter.convert(sourceIterator.next());
        }

        /** Not supported */
        @Override
        public void remove() { }
    }

    /**
     * A converting Enumeration for use with a converting array.
     */
    private class ConvertingEnumeration implements Enumeration<TO>
    {
        private Enumeration<FROM> sourceEnumeration;
        private Converter<FROM, TO> converter;


        /**
         * Creates a new converting enumeration.
         *
         * @param sourceEnumeration The source enumeration to decorate
         * @param converter The conversion strategy
         */
        public ConvertingEnumeration(Enumeration<FROM> sourceEnumeration, Converter<FROM, TO> converter)
        {
            this.sourceEnumeration = sourceEnumeration;
            this.converter = converter;
        }

        @Override
        public boolean hasMoreElements()
        {
            return sourceEnumeration.hasMoreElements();
        }

        @Override
        public TO nextElement()
        {
            return converter.convert(sourceEnumeration.nextElement());
        }
    }
}
