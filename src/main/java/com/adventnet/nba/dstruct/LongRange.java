/*
 * Keeps both bounds as longs, 0 until set; setPoint makes start and end equal, so the range holds
 * just that value.
 */
package com.adventnet.nba.dstruct;

/**
 * A range of long values: ports, protocols, TOS, application, interface ids and IPv4 addresses.
 */
public class LongRange extends Range {

    private long start = 0L;
    private long end = 0L;

    public void setPoint(long point) {
        start = point;
        end = point;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean contains(Object value) {
        // Takes any Number, so the BigInteger addresses of IPv4 flows compare by their long value.
        long val = ((Number) value).longValue();
        return start <= val && val <= end;
    }
}
