package com.briroto.android.lib.json;

/**
 * One token of JSON text: its type and where its text lies in the tokener's buffer. For a string
 * the range excludes the quotes and still holds the escapes. Token types: 0 end, 1 '{', 2 '}',
 * 3 '[', 4 string, 5 null, 6 ']', 7 long, 8 double, 9 true, 10 false, 11 ':', 12 ',', 13 error.
 */
public class JsonToken implements GJsonPrimitive
{
    public static final int END = 0;
    public static final int OBJECT_START = 1;
    public static final int OBJECT_END = 2;
    public static final int ARRAY_START = 3;
    public static final int STRING = 4;
    public static final int NULL = 5;
    public static final int ARRAY_END = 6;
    public static final int LONG = 7;
    public static final int DOUBLE = 8;
    public static final int TRUE = 9;
    public static final int FALSE = 10;
    public static final int COLON = 11;
    public static final int COMMA = 12;
    public static final int ERROR = 13;

    public int _type;
    public int _start;
    public int _end;
    /**
     * Set when a string token holds at least one backslash escape.
     */
    public boolean _escaped;
    public char[] _buffer;

    @Override
    public int getType()
    {
        return _type;
    }

    @Override
    public long getLong()
    {
        switch (_type)
        {
            case LONG:
                try
                {
                    return Long.parseLong(text());
                }
                catch (NumberFormatException ex)
                {
                    // Beyond the range of a long.
                    return (long) Double.parseDouble(text());
                }
            case DOUBLE:
                return (long) Double.parseDouble(text());
            case STRING:
                return (long) parseNumber(getString(false));
            case TRUE:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public double getDouble()
    {
        switch (_type)
        {
            case LONG:
            case DOUBLE:
                return Double.parseDouble(text());
            case STRING:
                return parseNumber(getString(false));
            case TRUE:
                return 1;
            case NULL:
                return Double.NaN;
            default:
                return 0;
        }
    }

    @Override
    public boolean getBool()
    {
        switch (_type)
        {
            case TRUE:
                return true;
            case LONG:
            case DOUBLE:
                return 0 != getDouble();
            case STRING:
                return "true".equals(getString(false));
            default:
                return false;
        }
    }

    @Override
    public String getString(boolean intern)
    {
        String value;
        switch (_type)
        {
            case STRING:
                value = _escaped ? unescape() : text();
                break;
            case LONG:
            case DOUBLE:
                value = text();
                break;
            case TRUE:
                value = "true";
                break;
            case FALSE:
                value = "false";
                break;
            default:
                return null;
        }
        return intern ? value.intern() : value;
    }

    @Override
    public String ownString(boolean intern)
    {
        return getString(intern);
    }

    private String text()
    {
        return new String(_buffer, _start, _end - _start);
    }

    private static double parseNumber(String text)
    {
        try
        {
            return Double.parseDouble(text.trim());
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    private String unescape()
    {
        StringBuilder sb = new StringBuilder(_end - _start);
        int ii = _start;
        while (ii < _end)
        {
            char ch = _buffer[ii++];
            if ('\\' != ch || ii >= _end)
            {
                sb.append(ch);
                continue;
            }
            ch = _buffer[ii++];
            switch (ch)
            {
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'u':
                    if (ii + 4 <= _end)
                    {
                        sb.append((char) Integer.parseInt(new String(_buffer, ii, 4), 16));
                        ii += 4;
                    }
                    break;
                default:
                    // '"', '\\' and '/' stand for themselves.
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }
}
