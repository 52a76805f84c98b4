/* Stand-in for the persistence framework's PersistenceException. */
package com.adventnet.persistence;

public class PersistenceException extends Exception
{
	public PersistenceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
