/*
 * Narrows RawStrBuilder's append to return this type, so calls chain, and turns each number or
 * object into text before appending it.
 */
package com.adventnet.netflow.utils;

/**
 * The builder a flow's raw row is written into, field by field, before it is saved to its raw
 * data writer.
 */
public class CustomStrBuilder extends RawStrBuilder
{
    public CustomStrBuilder(long capacity)
    {
        super(capacity);
    }

    /**
     * Every other overload ends in this one.
     */
    public CustomStrBuilder append(String str)
    {
        super.append(str);
        return this;
    }

    public CustomStrBuilder append(Object obj)
    {
        return append(String.valueOf(obj));
    }

    /**
     * A null Long goes through String.valueOf(Object) and appends the text null.
     */
    public CustomStrBuilder append(Long value)
    {
        return append(String.valueOf(value));
    }

    public CustomStrBuilder append(long value)
    {
        return append(Long.toString(value));
    }

    public CustomStrBuilder append(int value)
    {
        return append(Integer.toString(value));
    }

    public CustomStrBuilder append(short value)
    {
        return append(Short.toString(value));
    }
}
