/*
 * Holds one match statement's config index, fixed at construction, and its name, which stays null
 * until MatchStmtNameGet sets it.
 */
package com.adventnet.netflow.qos;

/*
* A match statement of a class map
*/

public class MatchMap
{
    private long configIndex;
    private String matchStmtName;

    public MatchMap(long configIndex)
    {
        this.configIndex = configIndex;
    }

    public long getConfigIndex()
    {
        return configIndex;
    }

    public String getMatchStmtName()
    {
        return matchStmtName;
    }

    public void setMatchStmtName(String matchStmtName)
    {
        this.matchStmtName = matchStmtName;
    }
}
