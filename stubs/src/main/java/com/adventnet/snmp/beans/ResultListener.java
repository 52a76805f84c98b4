/* Stand-in for the SNMP API's listener of request results. */
package com.adventnet.snmp.beans;

public interface ResultListener
{
	void setResult(ResultEvent evt);

	void setNumericResult(long result);

	void setStringResult(String result);
}
