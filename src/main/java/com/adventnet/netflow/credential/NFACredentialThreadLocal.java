/*
 * Reads per-thread request attributes from a map that each thread gets on first use. The flags
 * answer false, and getVal answers null, until something stores values for that thread.
 */
package com.adventnet.netflow.credential;

import java.util.HashMap;
import java.util.Map;

/**
 * The user of the request the current thread serves: ClientRequest (Boolean), UserRole (String),
 * GroupRole (Long[] of group ids, -1 first for all). A thread serving no request holds none.
 */
public class NFACredentialThreadLocal
{
    /**
     * withInitial gives every thread its own empty map, so the getters never see null.
     */
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static boolean isClntReq()
    {
        return Boolean.TRUE.equals(VALUES.get().get("ClientRequest"));
    }

    public static boolean isUserRole(String role)
    {
        // Case-insensitive. It is false for a null role or when no UserRole is set, because
        // equalsIgnoreCase(null) is false.
        return role != null && role.equalsIgnoreCase((String) VALUES.get().get("UserRole"));
    }

    public static Object getVal(String key)
    {
        return VALUES.get().get(key);
    }
}
