/*
 * Parses one JSON value from a string and reports it through handler callbacks. parse resets the
 * depth and reads the first token, then parseValue, parseObject and parseArray recurse on the
 * token type. The handler stack and its offsets live outside parse, so handlers pushed during a
 * parse stay until they are popped or clearStack is called. Each callback uses the stack's current
 * top, and handlers may push or pop during callbacks.
 */
package com.briroto.android.lib.json;

import com.briroto.android.hal.GVector;

/**
 * Recursive-descent JSON parser that reports each value to the top handler of its stack. A
 * handler sees depths relative to the frame it was pushed with; with no handler left the text is
 * still checked to its end.
 */
public class JsonParser implements GJsonParser
{
    public JsonParser()
    {
        _tokener = new JsonTokener();
        _handlers = new GVector<JsonHandlerBasic>();
        _offsets = new GVector<Integer>();
    }

    @Override
    public boolean parse(String text)
    {
        if (null == text)
        {
            return false;
        }

        char[] chars = text.toCharArray();
        _tokener.init(chars, 0, chars.length);
        // _token is never reassigned, so the parsing methods rely on readToken updating the object
        // fetched here in place.
        _token = _tokener.getToken();
        // Only the depth is reset; the handler stack persists from earlier parses.
        _depth = 0;

        // Reads the first token so parseValue starts on the value's first token.
        _tokener.readToken();
        if (!parseValue())
        {
            return false;
        }

        // Only whitespace may follow the value.
        return (JsonToken.END == _tokener.readToken());
    }

    @Override
    public void clearStack()
    {
        _handlers.removeAllElements();
        _offsets.removeAllElements();
    }

    @Override
    public void pushHandler(JsonHandlerBasic handler)
    {
        // The new handler keeps the current offset, so it sees the same depths; with an empty
        // stack the offset is 0 and depths are absolute.
        int offset = _offsets.isEmpty() ? 0 : _offsets.lastElement();
        _handlers.addElement(handler);
        _offsets.addElement(offset);
    }

    @Override
    public void pushHandler(JsonHandlerBasic handler, int depth)
    {
        _handlers.addElement(handler);
        // For example, at _depth 3 with depth 1 the offset is 2, so the current container reports
        // depth 1 to this handler.
        _offsets.addElement(_depth - depth);
    }

    @Override
    public void popHandler()
    {
        if (!_handlers.isEmpty())
        {
            _handlers.removeElementAt(_handlers.size() - 1);
            _offsets.removeElementAt(_offsets.size() - 1);
        }
    }

    //===============================================================================================
    // Private implementation
    //===============================================================================================

    /**
     * Parses the value that starts at the current token; on return the current token is its last
     * one.
     */
    private boolean parseValue()
    {
        switch (_token._type)
        {
            case JsonToken.OBJECT_START:
                return parseObject();

            case JsonToken.ARRAY_START:
                return parseArray();

            case JsonToken.NULL:
            case JsonToken.STRING:
            case JsonToken.LONG:
            case JsonToken.DOUBLE:
            case JsonToken.TRUE:
            case JsonToken.FALSE:
            {
                JsonHandlerBasic handler = top();
                // The token is passed as the primitive, so it is only valid during this call;
                // primitives do not raise _depth.
                return (null == handler) || handler.primitive(relative(), _token);
            }

            default:
                return false;
        }
    }

    private boolean parseObject()
    {
        // The depth is raised before startObject, so a top-level object reports depth 1 with
        // offset 0.
        _depth++;
        JsonHandlerBasic handler = top();
        if ((null != handler) && !handler.startObject(relative()))
        {
            return false;
        }

        if (JsonToken.OBJECT_END != _tokener.readToken())
        {
            while (true)
            {
                // Keys must be strings; a trailing comma, as in {"a":1,}, fails here because the
                // next token is "}".
                if (JsonToken.STRING != _token._type)
                {
                    return false;
                }
                String key = _token.getString(true);
                // The top is fetched again before every callback because an earlier callback may
                // have pushed or popped a handler.
                handler = top();
                if ((null != handler) && !handler.startPair(relative(), key))
                {
                    return false;
                }
                if (JsonToken.COLON != _tokener.readToken())
                {
                    return false;
                }
                // Moves to the value's first token; parseValue leaves the current token on the
                // value's last one.
                _tokener.readToken();
                if (!parseValue())
                {
                    return false;
                }
                handler = top();
                if ((null != handler) && !handler.endPair(relative()))
                {
                    return false;
                }

                int next = _tokener.readToken();
                if (JsonToken.OBJECT_END == next)
                {
                    break;
                }
                if (JsonToken.COMMA != next)
                {
                    return false;
                }
                _tokener.readToken();
            }
        }

        handler = top();
        boolean keepGoing = (null == handler) || handler.endObject(relative());
        // The depth is lowered only after endObject, so it reports the same depth as startObject.
        _depth--;
        return keepGoing;
    }

    private boolean parseArray()
    {
        _depth++;
        JsonHandlerBasic handler = top();
        if ((null != handler) && !handler.startArray(relative()))
        {
            return false;
        }

        if (JsonToken.ARRAY_END != _tokener.readToken())
        {
            while (true)
            {
                // A trailing comma, as in [1,], fails here because "]" is not a value token.
                if (!parseValue())
                {
                    return false;
                }

                int next = _tokener.readToken();
                if (JsonToken.ARRAY_END == next)
                {
                    break;
                }
                if (JsonToken.COMMA != next)
                {
                    return false;
                }
                _tokener.readToken();
            }
        }

        handler = top();
        boolean keepGoing = (null == handler) || handler.endArray(relative());
        _depth--;
        return keepGoing;
    }

    private JsonHandlerBasic top()
    {
        return _handlers.isEmpty() ? null : _handlers.lastElement();
    }

    private int relative()
    {
        // Only called when a handler exists, so _offsets is never empty here.
        return _depth - _offsets.lastElement();
    }

    private JsonTokener _tokener;
    private JsonToken _token;
    private GVector<JsonHandlerBasic> _handlers;
    private GVector<Integer> _offsets;
    private int _depth;
}
