package com.briroto.android.lib.json;

/**
 * Splits JSON text into tokens. The one token object returned by getToken() is reused: each
 * readToken() overwrites it.
 */
public class JsonTokener
{
    public JsonTokener()
    {
        _token = new JsonToken();
    }

    /**
     * Tokenizes buffer from index start up to (not including) index end.
     */
    public void init(char[] buffer, int start, int end)
    {
        _buffer = buffer;
        _position = start;
        _end = end;
        _token._buffer = buffer;
        _token._type = JsonToken.END;
        _token._start = start;
        _token._end = start;
    }

    public JsonToken getToken()
    {
        return _token;
    }

    /**
     * Reads the next token into getToken() and returns its type; whitespace is skipped.
     */
    public int readToken()
    {
        JsonToken token = _token;
        token._escaped = false;

        while ((_position < _end) && isWhitespace(_buffer[_position]))
        {
            _position++;
        }

        token._start = _position;
        if (_position >= _end)
        {
            token._end = _position;
            token._type = JsonToken.END;
            return token._type;
        }

        char ch = _buffer[_position];
        switch (ch)
        {
            case '{':
                return single(JsonToken.OBJECT_START);
            case '}':
                return single(JsonToken.OBJECT_END);
            case '[':
                return single(JsonToken.ARRAY_START);
            case ']':
                return single(JsonToken.ARRAY_END);
            case ':':
                return single(JsonToken.COLON);
            case ',':
                return single(JsonToken.COMMA);
            case '"':
                return readString();
            case 't':
                return readWord("true", JsonToken.TRUE);
            case 'f':
                return readWord("false", JsonToken.FALSE);
            case 'n':
                return readWord("null", JsonToken.NULL);
            default:
                if (('-' == ch) || (('0' <= ch) && (ch <= '9')))
                {
                    return readNumber();
                }
                return error();
        }
    }

    private int single(int type)
    {
        _position++;
        _token._end = _position;
        _token._type = type;
        return type;
    }

    private int readString()
    {
        // The token's range is the text between the quotes.
        int ii = ++_position;
        while (ii < _end)
        {
            char ch = _buffer[ii];
            if ('"' == ch)
            {
                _token._start = _position;
                _token._end = ii;
                _token._type = JsonToken.STRING;
                _position = ii + 1;
                return JsonToken.STRING;
            }
            if ('\\' == ch)
            {
                _token._escaped = true;
                ii++;
            }
            ii++;
        }
        return error();
    }

    private int readWord(String word, int type)
    {
        int len = word.length();
        if (_position + len > _end)
        {
            return error();
        }
        for (int ii = 0; ii < len; ++ii)
        {
            if (_buffer[_position + ii] != word.charAt(ii))
            {
                return error();
            }
        }
        _position += len;
        _token._end = _position;
        _token._type = type;
        return type;
    }

    private int readNumber()
    {
        boolean isDouble = false;
        boolean hasDigit = false;
        int ii = _position;
        if ('-' == _buffer[ii])
        {
            ii++;
        }
        while (ii < _end)
        {
            char ch = _buffer[ii];
            if (('0' <= ch) && (ch <= '9'))
            {
                hasDigit = true;
            }
            else if (('.' == ch) || ('e' == ch) || ('E' == ch))
            {
                isDouble = true;
            }
            else if ((('+' != ch) && ('-' != ch)) || !isDouble)
            {
                break;
            }
            ii++;
        }
        if (!hasDigit)
        {
            return error();
        }
        _token._end = ii;
        _token._type = isDouble ? JsonToken.DOUBLE : JsonToken.LONG;
        _position = ii;
        return _token._type;
    }

    private int error()
    {
        _token._end = _position;
        _token._type = JsonToken.ERROR;
        return JsonToken.ERROR;
    }

    private static boolean isWhitespace(char ch)
    {
        return (' ' == ch) || ('\t' == ch) || ('\n' == ch) || ('\r' == ch);
    }

    private JsonToken _token;
    private char[] _buffer;
    private int _position;
    private int _end;
}
