/*
 * Keeps its bounds as BigIntegers so that 128-bit addresses fit; setPoint sets both ends to one
 * value.
 */
package com.adventnet.nba.dstruct;

import java.math.BigInteger;

/**
 * A range of BigInteger values: IPv6 addresses.
 */
public class BigIntegerRange extends Range {

    private BigInteger start = null;
    private BigInteger end = null;

    public void setPoint(BigInteger point) {
        start = point;
        end = point;
    }

    public void setStart(BigInteger start) {
        this.start = start;
    }

    public void setEnd(BigInteger end) {
        this.end = end;
    }

    public boolean contains(Object value) {
        BigInteger val = (BigInteger) value;
        // Both ends count; a value that is not a BigInteger throws ClassCastException, and unset
        // ends throw NullPointerException.
        return start.compareTo(val) <= 0 && val.compareTo(end) <= 0;
    }
}
