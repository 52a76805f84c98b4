/* Stand-in for the query framework's comparator constants (the ones the code uses). */
package com.adventnet.ds.query;

public interface QueryConstants
{
	int EQUAL = 0;
	int IN = 8;
}
