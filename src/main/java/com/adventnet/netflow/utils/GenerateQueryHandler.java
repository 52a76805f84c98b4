/*
 * Turns business view ids into the interface-id tail of a report condition. getQueryForBussView
 * wraps one view id in a Vector and asks AvcDBQueryUtil, through getBusinessViewListVector, for
 * that view's interface ids. It then joins those ids into an IN tail that callers append after
 * SRC_IF or DST_IF.
 */
package com.adventnet.netflow.utils;

import com.adventnet.netflow.avc.AvcDBQueryUtil;

import java.util.Vector;

/**
 * Business views in the report SQL: a view's interfaces (BussDeviceMap), and the condition on
 * them.
 */
public class GenerateQueryHandler
{
	/**
	 * The interface ids, as text, of the business views given by their ids as text.
	 */
	public Vector getBusinessViewListVector(Vector viewIds)
	{
		return AvcDBQueryUtil.getInstance().getBusinessViewListVector(viewIds);
	}

	/**
	 * The view's interfaces as the rest of a SRC_IF or DST_IF condition, such as " in (11,12)";
	 * " in (NULL)", which holds for no row, for a view with none.
	 */
	public String getQueryForBussView(long viewId)
	{
		Vector view = new Vector();
		view.add(String.valueOf(viewId));
		Vector ifIds = getBusinessViewListVector(view);
		// String.join needs every element to be text, so the lookup must return ids as strings;
		// any other element type fails with ClassCastException.
		return " in (" + (ifIds.isEmpty() ? "NULL" : String.join(",", ifIds)) + ")";
	}
}
