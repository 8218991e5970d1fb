/*
 * A single-method conversion: one FROM value in, one TO value out.
 */
package com.briroto.android.lib;

/**
 * Conversion strategy from one element type to another.
 */
public interface Converter<FROM, TO>
{
    TO convert(FROM from);
}
