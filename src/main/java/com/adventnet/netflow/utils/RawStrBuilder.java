/*
 * Collects raw rows as chars in an array it owns and grows. Per batch it also tracks the flow time
 * of the current row and the earliest and latest times seen. A writer appends rows, reads the
 * array with getCharArrRef and getCharCount, then calls clear and clearFlowTime before the next
 * batch.
 */
package com.adventnet.netflow.utils;

/**
 * A growing char buffer of raw rows, with the flow time of the row being built and the earliest
 * and latest flow times of the rows it holds.
 */
public class RawStrBuilder
{
    protected char[] chars;
    protected int count = 0;
    private long flowTime = 0;
    private long minFlowTime = 0;
    private long maxFlowTime = 0;

    public RawStrBuilder(long capacity)
    {
        // Capacities below 16 are raised to 16; the long is cast to int, so values past the int
        // range wrap.
        chars = new char[(int) Math.max(capacity, 16)];
    }

    private void ensure(int more)
    {
        if (count + more > chars.length) {
            // Doubles the array, or grows to the exact need when doubling falls short; e.g. 16
            // chars, count 10 and 20 more gives max(32, 30) = 32.
            char[] grown = new char[Math.max(chars.length * 2, count + more)];
            System.arraycopy(chars, 0, grown, 0, count);
            chars = grown;
        }
    }

    public RawStrBuilder append(char[] src, int offset, int len)
    {
        ensure(len);
        System.arraycopy(src, offset, chars, count, len);
        count += len;
        return this;
    }

    public RawStrBuilder append(String str)
    {
        // A null string is appended as the four chars "null".
        String s = String.valueOf(str);
        ensure(s.length());
        s.getChars(0, s.length(), chars, count);
        count += s.length();
        return this;
    }

    public char[] getCharArrRef()
    {
        // This is the live buffer: only the first getCharCount chars are valid, and an append that
        // grows the buffer leaves this reference on the old array.
        return chars;
    }

    public int getCharCount()
    {
        return count;
    }

    public void clear()
    {
        // Keeps the array and its size, and leaves the flow times as they are.
        count = 0;
    }

    public long getFlowTime()
    {
        return flowTime;
    }

    public void setFlowTime(long flowTime)
    {
        this.flowTime = flowTime;
    }

    public void setMinMaxFlowTime(long time)
    {
        // Seeds both bounds from the first row; updateMinMaxFlowTime only widens them, so after
        // clearFlowTime alone a positive time would keep the minimum at 0.
        minFlowTime = time;
        maxFlowTime = time;
    }

    public void updateMinMaxFlowTime(long time)
    {
        minFlowTime = Math.min(minFlowTime, time);
        maxFlowTime = Math.max(maxFlowTime, time);
    }

    public long getMinFlowTime()
    {
        return minFlowTime;
    }

    public long getMaxFlowTime()
    {
        return maxFlowTime;
    }

    public void clearFlowTime()
    {
        flowTime = 0;
        minFlowTime = 0;
        maxFlowTime = 0;
    }

    public String toString()
    {
        return new String(chars, 0, count);
    }
}
