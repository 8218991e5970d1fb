package com.briroto.android.lib.json;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.lib.Primitive;

import java.util.Enumeration;

/**
 * Converts between primitives and JSON text. JSON null becomes a null primitive (type 64), and
 * a number is a long unless it has a fraction or an exponent.
 */
public class JsonSerializer
{
    /**
     * Null for a null primitive or for text that is not one well-formed JSON value.
     */
    public static GPrimitive toPrimitive(String json)
    {
        if (null == json)
        {
            return null;
        }

        JsonParser parser = new JsonParser();
        PrimitiveHandler handler = new PrimitiveHandler(parser, 0);
        parser.pushHandler(handler);
        if (!parser.parse(json))
        {
            return null;
        }
        return handler.getPrimitive();
    }

    public static String toString(GPrimitive primitive)
    {
        return toString(primitive, 256);
    }

    /**
     * capacity only sizes the buffer. Null gives null.
     */
    public static String toString(GPrimitive primitive, int capacity)
    {
        if (null == primitive)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(Math.max(capacity, 16));
        write(sb, primitive);
        return sb.toString();
    }

    private static void write(StringBuilder sb, GPrimitive primitive)
    {
        if (null == primitive)
        {
            sb.append("null");
            return;
        }

        switch (primitive.type())
        {
            case 1:
            {
                sb.append('[');
                int count = primitive.size();
                for (int ii = 0; ii < count; ++ii)
                {
                    if (ii > 0)
                    {
                        sb.append(',');
                    }
                    write(sb, primitive.get(ii));
                }
                sb.append(']');
                break;
            }

            case 2:
            {
                sb.append('{');
                boolean first = true;
                Enumeration<String> keys = primitive.getKeys();
                while (keys.hasMoreElements())
                {
                    String key = keys.nextElement();
                    if (!first)
                    {
                        sb.append(',');
                    }
                    first = false;
                    writeString(sb, key);
                    sb.append(':');
                    write(sb, primitive.get(key));
                }
                sb.append('}');
                break;
            }

            case 4:
            {
                double value = primitive.getDouble();
                // JSON has no NaN or infinity.
                if (Double.isNaN(value) || Double.isInfinite(value))
                {
                    sb.append("null");
                }
                else
                {
                    sb.append(value);
                }
                break;
            }

            case 8:
                sb.append(primitive.getLong());
                break;

            case 16:
                sb.append(primitive.getBool() ? "true" : "false");
                break;

            case 32:
                writeString(sb, primitive.getString());
                break;

            default:
                sb.append("null");
                break;
        }
    }

    private static void writeString(StringBuilder sb, String value)
    {
        if (null == value)
        {
            sb.append("null");
            return;
        }

        sb.append('"');
        int len = value.length();
        for (int ii = 0; ii < len; ++ii)
        {
            char ch = value.charAt(ii);
            switch (ch)
            {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (ch < 0x20)
                    {
                        sb.append(String.format("\\u%04x", (int) ch));
                    }
                    else
                    {
                        sb.append(ch);
                    }
                    break;
            }
        }
        sb.append('"');
    }

    /**
     * Builds a primitive from the value of the pair at depth (or, at depth 0, from the whole
     * text), then pops itself once that value is complete.
     */
    public static class PrimitiveHandler extends JsonHandlerBasic
    {
        public PrimitiveHandler(GJsonHandlerStack handlerStack, int depth)
        {
            _handlerStack = handlerStack;
            _depth = depth;
            _containers = new GVector<GPrimitive>();
        }

        /**
         * Null until the value has been parsed.
         */
        public GPrimitive getPrimitive()
        {
            return _primitive;
        }

        @Override
        public boolean startPair(int depth, String key)
        {
            _key = key;
            return true;
        }

        @Override
        public boolean startObject(int depth)
        {
            GPrimitive object = new Primitive(2);
            add(object);
            _containers.addElement(object);
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            return endContainer(depth);
        }

        @Override
        public boolean startArray(int depth)
        {
            GPrimitive array = new Primitive(1);
            add(array);
            _containers.addElement(array);
            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            return endContainer(depth);
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            GPrimitive primitive;
            switch (value.getType())
            {
                case JsonToken.STRING:
                    primitive = new Primitive(value.ownString(false));
                    break;
                case JsonToken.LONG:
                    primitive = new Primitive(value.getLong());
                    break;
                case JsonToken.DOUBLE:
                    primitive = new Primitive(value.getDouble());
                    break;
                case JsonToken.TRUE:
                case JsonToken.FALSE:
                    primitive = new Primitive(value.getBool());
                    break;
                default:
                    primitive = new Primitive();
                    break;
            }
            add(primitive);

            // A scalar pair value is complete at once.
            if (depth == _depth)
            {
                _handlerStack.popHandler();
            }
            return true;
        }

        private boolean endContainer(int depth)
        {
            _containers.removeElementAt(_containers.size() - 1);
            if (depth == _depth + 1)
            {
                _handlerStack.popHandler();
            }
            return true;
        }

        private void add(GPrimitive value)
        {
            if (_containers.isEmpty())
            {
                _primitive = value;
                return;
            }

            GPrimitive parent = _containers.lastElement();
            if (parent.isArray())
            {
                parent.put(value);
            }
            else
            {
                parent.put(_key, value);
            }
        }

        private GJsonHandlerStack _handlerStack;
        private int _depth;
        private String _key;
        private GVector<GPrimitive> _containers;
        private GPrimitive _primitive;
    }
}
