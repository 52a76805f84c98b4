/* Stand-in for the SNMP API's result of one request: the response, or none on a time-out. */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpPDU;

public class ResultEvent
{
	private final SnmpPDU response;
	private final Exception error;

	public ResultEvent(SnmpPDU response, Exception error)
	{
		this.response = response;
		this.error = error;
	}

	/** False when no response came (time-out or send failure). */
	public boolean isSuccess()
	{
		return response != null;
	}

	public boolean isError()
	{
		return error != null;
	}

	public String getErrorString()
	{
		if (error != null) {
			return error.getMessage();
		}
		return response == null ? "Request timed out" : ErrorMessages.getErrorString(response.getErrstat());
	}

	public Object getResponse()
	{
		return response;
	}
}
