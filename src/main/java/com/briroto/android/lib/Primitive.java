/*
 * Holds one dynamically typed value (array, object, double, long, boolean, string or null) chosen
 * by an integer type code, and uses only the fields that belong to that code. Arrays and objects
 * keep child GPrimitive values in a GVector or GHashtable. The result is a tree that clone copies
 * deeply and that isEqual and hashCode walk recursively. The typed getters and put methods read
 * and edit that tree; when the container, key or index is absent they do nothing or return 0,
 * false or null. merge folds another tree into this one and, unless forced, checks compatibility
 * with isSubset before any edit.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

public class Primitive implements GPrimitive
{
    /**
     *  Public constructor.
     *
     *  {@link Primitive Primitive} class constructor.
     *
     *  @param  primitive   Type of this primitive (1 array, 2 object, 4 double, 8 long, 16 bool, 32 string, 64 null).
     */
    public Primitive(int primitive)
    {
        _type = primitive;
        // Only the matching code gets an empty collection; every other code leaves both containers
        // null, which is what size, the getters and the put methods test to tell the kind apart.
        _arrayValue = (1 == primitive) ? new GVector<GPrimitive>() : null;
        _objectValue = (2 == primitive) ? new GHashtable<String, GPrimitive>() : null;
    }

    /**
     * Both numeric fields are filled so either getter works: the long is the double truncated
     * toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
     */
    public Primitive(double val) { _type = 4; _doubleValue = val; _longValue = (long)val; }
    /**
     * The double is the long converted, so longs beyond 2^53 in magnitude may round.
     */
    public Primitive(long val) { _type = 8; _longValue = val; _doubleValue = (double)val; }
    public Primitive(boolean val) { _type = 16; _bool = val; }
    public Primitive(String val) {_type = 32; _stringValue = val; }
    /**
     * A null primitive built here reports NaN from getDouble and 0 from getLong.
     */
    public Primitive() { _type = 64; _doubleValue = Double.NaN; }

    /* GPrimitive */
    public int type() { return _type; }
    public boolean isArray() { return (1 == _type); }
    public boolean isObject() { return (2 == _type); }
    public boolean isDouble() { return (4 == _type); }
    public boolean isLong() { return (8 == _type); }
    public boolean isBool() { return (16 == _type); }
    public boolean isString() { return (32 == _type); }
    public boolean isNull() { return (64 == _type); }
    public int size()
    {
        // Scalars and null report 0; only arrays and objects count children.
        int val = 0;
        if (null != _arrayValue)
        {
            val = _arrayValue.size();
        }
        else if (null != _objectValue)
        {
            val = _objectValue.size();
        }
        return val;
    }

    public GPrimitive clone()
    {
        // Building with the same code gives the copy its own empty container; the scalar fields
        // are copied as-is, with the string reference shared since strings are immutable.
        Primitive newPrimitive = new Primitive(_type);
        newPrimitive._longValue = _longValue;
        newPrimitive._bool = _bool;
        newPrimitive._doubleValue = _doubleValue;
        newPrimitive._stringValue = _stringValue;

        // Children are cloned one by one, so the copy shares no container with this primitive and
        // later edits to either tree stay separate.
        switch (_type)
        {
            case 1:
                for (int ii = 0, size = _arrayValue.size(); ii < size; ++ii)
                {
                    GPrimitive val = _arrayValue.elementAt(ii);
                    newPrimitive._arrayValue.addElement(val.clone());
                }
                break;
            case 2:
                Enumeration<String> keys = _objectValue.keys();
                while (keys.hasMoreElements())
                {
                    String key = keys.nextElement();
                    GPrimitive val = _objectValue.get(key);
                    newPrimitive._objectValue.put(key, val.clone());
                }
                break;
        }

        return newPrimitive;
    }

    /**
     * Returns true when the source was taken in, and false when the types don't fit and force is
     * off; a false result without force leaves this primitive unchanged because isSubset runs
     * before any edit.
     */
    public boolean merge(GPrimitive source, boolean force)
    {
        boolean ok;

        // Checking the whole tree first means a non-forced merge applies fully or not at all.
        // Example: this {a:1L} with source {a:2L, c:"x"} passes and becomes {a:2L, c:"x"}, while
        // source {a:"s"} fails on key a and nothing is changed.
        if (force || isSubset(Helpers.wrapThis(this), source))
        {
            // An array destination never changes type: a source array's elements are appended as
            // clones, and any other source is appended as one element.
            if (1 == _type)
            {
                if (1 == source.type())
                {
                    GArray<GPrimitive> array = source.getArray();
                    for (Enumeration<GPrimitive> elements = array.elements(); elements.hasMoreElements();)
                    {
                        put(elements.nextElement().clone());
                    }
                }
                else
                {
                    put(source);
                }
                ok = true;
            }
            else if (force || (_type == source.type()))
            {
                // Scalar cases replace the value through set, which also drops any string or
                // containers held before.
                switch (source.type())
                {
                    case 64:
                        setNull();
                        break;

                    case 16:
                        set(source.getBool());
                        break;

                    case 8:
                        set(source.getLong());
                        break;

                    case 4:
                        set(source.getDouble());
                        break;

                    case 32:
                        set(source.getString());
                        break;

                    case 2:
                        // Only an existing object keeps its children, so a forced merge of an
                        // object into, say, a long starts from an empty object.
                        if (2 != _type)
                        {
                            setObject();
                        }
                        for (Enumeration<String> keys = source.getKeys(); keys.hasMoreElements();)
                        {
                            String key = keys.nextElement();
                            GPrimitive sourceChild = source.get(key);
                            GPrimitive destChild = get(key);
                            // Keys present on both sides are merged recursively with the same
                            // force flag; new keys get a clone so later edits to the source do not
                            // reach this tree.
                            if (null != destChild)
                            {
                                destChild.merge(sourceChild, force);
                            }
                            else
                            {
                                destChild = sourceChild.clone();
                                put(key, destChild);
                            }
                        }
                        break;

                    // Only reached with force on a non-array destination, since array destinations
                    // are handled above; setArray discards the old value before the clones are
                    // appended.
                    case 1:
                        setArray();
                        GArray<GPrimitive> array = source.getArray();
                        for (Enumeration<GPrimitive> elements = array.elements(); elements.hasMoreElements();)
                        {
                            put(elements.nextElement().clone());
                        }
                        break;
                }
                ok = true;
            }
            else
            {
                ok = false;
            }
        }
        else
        {
            ok = false;
        }
        return ok;
    }

    /**
     * Tells whether source can be merged into dest without force: objects need an object source
     * whose shared keys are themselves subsets, arrays accept anything, and every other type needs
     * the exact same type, so a long does not accept a double.
     */
    private static boolean isSubset(GPrimitive dest, GPrimitive source)
    {
        boolean result = false;
        switch (dest.type())
        {
            case 2:
                if (2 != source.type())
                {
                    break;
                }
                // Starts true so an empty source object, or one whose keys are all new, passes;
                // any shared key that fails clears the result for good through the &= below.
                result = true;
                Enumeration<String> keys = source.getKeys();
                while (keys.hasMoreElements())
                {
                    String key = keys.nextElement();
                    GPrimitive sourceChild = source.get(key);
                    GPrimitive destChild = dest.get(key);
                    // Allow keys that don't exist in the destination, we can add them.
                    if (null != destChild)
                    {
                        // Recursively check each key.
                        result &= isSubset(destChild, sourceChild);
                    }
                }
                break;

            case 1:
                // Anything can be appended to an array.
                result = true;
                break;

            case 64:
            case 16:
            case 8:
            case 4:
            case 32:
            default:
                if (source.type() == dest.type())
                {
                    result = true;
                }
                break;
        }
        return result;
    }

    /**
     * These return the stored field whatever the current type, e.g. getBool on a primitive built
     * by the String constructor returns false.
     */
    public double getDouble() { return _doubleValue; }
    public long getLong() { return _longValue; }
    public boolean getBool() { return _bool; }
    public String getString() { return _stringValue; }

    /* Access Object */
    public GPrimitive  get(final String key) { return (null != _objectValue) ? _objectValue.get(key) : null; }
    /**
     * A missing key or a non-object primitive yields 0 here, false from getBool and null from
     * getString, so a stored zero looks the same as absence; hasKey tells them apart.
     */
    public double   getDouble(final String key) { GPrimitive p = (null != _objectValue) ? _objectValue.get(key) : null; return (null != p) ? p.getDouble() : 0; }
    public long     getLong(final String key) { GPrimitive p = (null != _objectValue) ? _objectValue.get(key) : null; return (null != p) ? p.getLong() : 0; }
    public boolean  getBool(final String key) { GPrimitive p = (null != _objectValue) ? _objectValue.get(key) : null; return (null != p) && p.getBool(); }
    public String   getString(final String key) { GPrimitive p = (null != _objectValue) ? _objectValue.get(key) : null; return (null != p) ? p.getString() : null; }
    /**
     * Returns null rather than an empty enumeration when this is not an object, so callers must
     * check before iterating.
     */
    public Enumeration<String> getKeys() { return (null != _objectValue) ? _objectValue.keys() : null; }
    public boolean  hasKey(final String key) { return (null != _objectValue) && _objectValue.containsKey(key); }

    /* Access Array */
    public GArray<GPrimitive>  getArray() { return _arrayValue; }
    /**
     * Index reads check only the upper bound against size, returning null, 0 or false past the end
     * or when this is not an array.
     */
    public GPrimitive  get(int index) { return ((null != _arrayValue) && (_arrayValue.size() > index)) ? _arrayValue.elementAt(index) : null; }
    public double   getDouble(int index) { return ((null != _arrayValue) && (_arrayValue.size() > index)) ? _arrayValue.elementAt(index).getDouble() : 0; }
    public long     getLong(int index) { return ((null != _arrayValue) && (_arrayValue.size() > index)) ? _arrayValue.elementAt(index).getLong() : 0; }
    public boolean  getBool(int index) { return ((null != _arrayValue) && (_arrayValue.size() > index)) && _arrayValue.elementAt(index).getBool(); }
    public String   getString(int index) { return ((null != _arrayValue) && (_arrayValue.size() > index)) ? _arrayValue.elementAt(index).getString() : null; }

    /* Access GPrimitive */
    public void set(double value) { _type = 4; _doubleValue = value; _stringValue = null; _arrayValue = null; _objectValue = null; }
    public void set(long value) { _type = 8; _longValue = value; _stringValue = null; _arrayValue = null; _objectValue = null; }
    public void set(boolean value) { _type = 16; _bool = value; _stringValue = null; _arrayValue = null; _objectValue = null; }
    public void set(String value) { _type = 32; _stringValue = value; _arrayValue = null; _objectValue = null; }
    public void setNull() { _type = 64; _stringValue = null; _arrayValue = null; _objectValue = null; }
    /**
     * setArray and setObject always install a new empty container, even when the type is already
     * the same, discarding existing children.
     */
    public void setArray() { _type = 1; _stringValue = null; _arrayValue = new GVector<GPrimitive>(); _objectValue = null; }
    public void setObject() { _type = 2; _stringValue = null; _arrayValue = null; _objectValue = new GHashtable<String, GPrimitive>(); }

    /* Edit Object */
    public void put(final String key, GPrimitive primitive) { if(null!=_objectValue) _objectValue.put(key, primitive); }
    public void put(final String key, double value) { if (null!=_objectValue) _objectValue.put(key, new Primitive(value)); }
    public void put(final String key, long value) { if (null!=_objectValue) _objectValue.put(key, new Primitive(value)); }
    public void put(final String key, boolean value) { if (null!=_objectValue) _objectValue.put(key, new Primitive(value)); }
    public void put(final String key, String value) { if (null!=_objectValue) _objectValue.put(key, new Primitive(value)); }
    public void putNull(final String key) { if (null!=_objectValue) _objectValue.put(key, new Primitive()); }
    public void remove(final String key) { if (null!=_objectValue) _objectValue.remove(key); }

    /* Edit Array */
    public void put(GPrimitive value) { if (null!=_arrayValue) _arrayValue.addElement(value); }
    public void put(double value) { if (null!=_arrayValue) _arrayValue.addElement(new Primitive(value)); }
    public void put(long value) { if (null!=_arrayValue) _arrayValue.addElement(new Primitive(value)); }
    public void put(boolean value) { if (null!=_arrayValue) _arrayValue.addElement(new Primitive(value)); }
    public void put(String value) { if (null!=_arrayValue) _arrayValue.addElement(new Primitive(value)); }
    /**
     * insert accepts an index equal to size, which appends, while the indexed put overloads below
     * need an existing slot (index < size) and otherwise do nothing.
     */
    public void insert(int index, GPrimitive value) { if ((null!=_arrayValue)&&(_arrayValue.size()>=index)) _arrayValue.insertElementAt(value, index); }
    public void put(int index, GPrimitive value) { if ((null!=_arrayValue)&&(_arrayValue.size()>index)) _arrayValue.setElementAt(value, index); }
    public void put(int index, double value) { if ((null!=_arrayValue)&&(_arrayValue.size()>index)) _arrayValue.setElementAt(new Primitive(value), index); }
    public void put(int index, long value) { if ((null!=_arrayValue)&&(_arrayValue.size()>index)) _arrayValue.setElementAt(new Primitive(value), index); }
    public void put(int index, boolean value) { if ((null!=_arrayValue)&&(_arrayValue.size()>index)) _arrayValue.setElementAt(new Primitive(value), index); }
    public void put(int index, String value) { if ((null!=_arrayValue)&&(_arrayValue.size()>index)) _arrayValue.setElementAt(new Primitive(value), index); }
    public void putNull(int index) { if ((null!=_arrayValue)&&(_arrayValue.size()>index)) _arrayValue.setElementAt(new Primitive(), index); }
    public void remove(int index) { if (null!=_arrayValue) _arrayValue.removeElementAt(index); }
    public void remove(GPrimitive value) { if (null!=_arrayValue) _arrayValue.removeElement(value); }

    @Override
    public boolean isEqual(GCommon other)
    {
        if(null == other)
        {
            return false;
        }

        Primitive o = (Primitive)other;
        if(null == o || _type != o._type)
        {
            return false;
        }

        // Doubles compare with ==, so two NaN values are unequal while 0.0 and -0.0 are equal.
        switch(_type)
        {
            case 4:
                return (_doubleValue == o._doubleValue);
            case 8:
                return (_longValue == o._longValue);
            case 16:
                return (_bool == o._bool);
            case 32:
                return Helpers.safeEquals(_stringValue, o._stringValue);
            case 2:
            {
                // Equal sizes plus every key of this being found with an equal value in the other
                // means the two key sets match as well.
                if(_objectValue.size() != o._objectValue.size())
                {
                    return false;
                }

                Enumeration<String> keys = _objectValue.keys();
                while ( keys.hasMoreElements() )
                {
                    String key = keys.nextElement();
                    GPrimitive fromMyPrim = _objectValue.get(key);
                    GPrimitive fromOtherPrim = o._objectValue.get(key);
                    if(null == fromOtherPrim || !fromMyPrim.isEqual(fromOtherPrim))
                    {
                        return false;
                    }

                }
                break;
            }
            case 1:
            {
                // Arrays compare element by element in order, so [1, 2] differs from [2, 1].
                int size = _arrayValue.size();
                if(size != o._arrayValue.size())
                    return false;
                for(int i = 0; i < size; i++)
                {
                    GPrimitive fromMyPrim = _arrayValue.elementAt(i);
                    GPrimitive fromOtherPrim = o._arrayValue.elementAt(i);
                    if(!fromMyPrim.isEqual(fromOtherPrim))
                    {
                        return false;
                    }
                }
                break;
            }
            // Two null primitives are always equal.
            case 64:
                return true;
        }
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        return isEqual((GCommon) o);
    }

    @Override
    public int hashCode()
    {
        // The hash is rebuilt on every call, so later edits to this primitive or its children are
        // reflected in the returned value.
        HashBuilder hashBuilder = null;
        if(null ==hashBuilder)
        {
            hashBuilder = new HashBuilder();
            // Booleans hash as 0 for true and 1 for false; objects feed in only the hashes of
            // their values, not their keys, so {a:1} and {b:1} give the builder the same numbers.
            switch(_type)
            {
                case 4:{hashBuilder.appendDouble(_doubleValue); break;}
                case 8:{hashBuilder.appendLong(_longValue); break;}
                case 16:{hashBuilder.append(_bool ? 0 : 1); break;}
                case 32:{hashBuilder.append(_stringValue); break;}
                case 2:
                {
                    Enumeration<String> keys = _objectValue.keys();
                    while ( keys.hasMoreElements() )
                    {
                        String key = keys.nextElement();
                        GPrimitive primitive = _objectValue.get(key);
                        hashBuilder.append(primitive.hashCode());
                    }
                    break;
                }
                case 1:
                {
                    int size = _arrayValue.size();
                    for(int i = 0; i < size; i++)
                    {
                        GPrimitive primitive = _arrayValue.elementAt(i);
                        hashBuilder.append(primitive.hashCode());
                    }
                    break;
                }
                case 64: {hashBuilder.append(0); break;}
            }
        }
        return hashBuilder.getHash();
    }

    /* Private Data Members */
    private int     _type;          // type of the primitive
    private boolean _bool;          // value if its bool
    /**
     * Both numeric constructors fill this together with _doubleValue, but each set overload
     * updates only its own field.
     */
    private long    _longValue;     // value if its 64-bit integer
    private double  _doubleValue;   // value if rational number (double)
    private String  _stringValue;   // value if a string
    private GVector<GPrimitive> _arrayValue;   // List of primitive items
    private GHashtable<String, GPrimitive> _objectValue; // unsorted Map of primitive items
}
