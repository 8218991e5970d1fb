/*
 * Parses a whole text and reports it to the handlers on the stack it extends.
 */
package com.briroto.android.lib.json;

/**
 * Streaming JSON parser that feeds its handler stack.
 */
public interface GJsonParser extends GJsonHandlerStack
{
    /**
     * True when the text was one well-formed JSON value and no handler stopped the parse.
     */
    boolean parse(String text);

    /**
     * Empties the handler stack; later parses only check the text.
     */
    void clearStack();
}
