/*
 * Base of LongRange and BigIntegerRange, which hold the bounds; Rule.meets reads isExcl and
 * contains to decide whether a flow's values pass.
 */
package com.adventnet.nba.dstruct;

/**
 * A point or a start-to-end range of one rule field, with the text it was read from. An excluded
 * range keeps the values it holds out of the rule.
 */
public abstract class Range {

    /**
     * The texts are only stored here; contains compares the subclass's numeric bounds.
     */
    protected String pointString = null;
    protected String startString = null;
    protected String endString = null;
    /**
     * False by default, so a range includes its values unless setExcl(true) is called.
     */
    protected boolean excl = false;

    public void setPointString(String pointString) {
        this.pointString = pointString;
    }

    public void setStartString(String startString) {
        this.startString = startString;
    }

    public void setEndString(String endString) {
        this.endString = endString;
    }

    public void setExcl(boolean excl) {
        this.excl = excl;
    }

    public boolean isExcl() {
        return excl;
    }

    /**
     * Whether the value, a number of the range's kind, lies between start and end, both included.
     */
    public abstract boolean contains(Object value);
}
