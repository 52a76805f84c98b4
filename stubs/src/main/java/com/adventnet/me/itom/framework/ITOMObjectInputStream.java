/*
 * Stand-in for the host's ObjectInputStream that reads only the classes it is told to (and arrays
 * of them).
 */
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

public class ITOMObjectInputStream extends ObjectInputStream
{
	private String[] classNames = new String[0];

	public ITOMObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	public void setClassName(String[] classNames)
	{
		this.classNames = classNames;
	}

	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
		if (!Arrays.asList(classNames).contains(name)) {
			throw new InvalidClassException(desc.getName(), "class not allowed");
		}
		return super.resolveClass(desc);
	}
}
