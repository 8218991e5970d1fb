/*
 * Accumulates an int hash from 17: each append multiplies the running value by 37 and adds the new
 * int, so append order matters and overflow wraps silently.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

class HashBuilder implements GCommon {
    private int multiplier;
    private int hash;

    public HashBuilder() {
        this.multiplier = 37;
        this.hash = 17;
    }

    public void append(int hashCode) {
        this.hash = this.hash * this.multiplier + hashCode;
    }

    public void appendLong(long value) {
        // Folds the long by XORing its high half into its low half; e.g. 1L<<32 gives 1.
        this.append((int)(value ^ (value >> 32)));
    }

    public void appendFloat(float value) {
        this.append(Helpers.floatToIntBits(value));
    }

    public void appendDouble(double value) {
        this.appendLong(Helpers.doubleToLongBits(value));
    }

    public void append(String value) {
        this.append(value.hashCode());
    }

    public int getHash() {
        return this.hash;
    }
}
