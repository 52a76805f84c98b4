/* Stand-in for the persistence framework's MetaDataException. */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception
{
	public MetaDataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
