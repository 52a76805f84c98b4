/*
 * Wraps one RuleSet: build makes it the lookup index, and each lookup puts the flow's values under
 * FieldCatalog ids and asks every active rule whether it meets them. Lookups before build, or
 * after building an empty set, answer null.
 */
package com.adventnet.nba.rules;

import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.netflow.flow.struct.Address;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Matches flows against a built RuleSet.
 */
public class RulesSession {

    private RuleSet rset = null;
    private RuleSet index = null;
    private HashSet<Long> fldLst = null;

    public RulesSession(RuleSet rset) {
        this.rset = rset;
    }

    /**
     * A rule set without rules leaves the session without an index, and lookups answer null.
     */
    public void build() {
        // The index is the rule set itself, not a copy.
        index = rset.getRules().isEmpty() ? null : rset;
    }

    public RuleSet getRuleSetIndex() {
        return index;
    }

    public void setFieldLst(HashSet<Long> fldLst) {
        this.fldLst = fldLst;
    }

    /**
     * The ids of the active rules the flow meets, or null when it meets none. The addresses are
     * the numbers of the source and destination, IPv6 ones when isV6; ports, addresses and
     * interfaces meet a rule through either end.
     */
    public Long[] lookupForAlert(BigInteger src, BigInteger dst, boolean isV6, long sPort, long dPort,
            long inIf, long outIf, long proto, long tos, long appId) {
        // Read once into a local, so the whole loop uses one index even if build runs meanwhile.
        RuleSet idx = index;
        if (idx == null) {
            return null;
        }
        FieldCatalog fc = FieldCatalog.getInstance();
        HashMap<Long, Object[]> values = new HashMap<Long, Object[]>();
        values.put(fc.getId("APP"), new Object[]{appId});
        values.put(fc.getId("TOS"), new Object[]{tos});
        values.put(fc.getId("PROTOCOL"), new Object[]{proto});
        values.put(fc.getId("PORT"), new Object[]{sPort, dPort});
        values.put(fc.getId("INTF"), new Object[]{inIf, outIf});
        Long addrField = fc.getId(isV6 ? "IPV6" : "IP");
        // Example: an IPv4 flow puts its two addresses under IP, and the IPV6 field gets no entry.
        values.put(addrField, new Object[]{src, dst});
        // Rule.meets skips ranges of this other family when the rule also holds ranges of the
        // flow's family.
        Long otherField = fc.getId(isV6 ? "IP" : "IPV6");
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Rule rule : idx.getRules()) {
            // Rules with any state other than 1 are passed over.
            if (rule.getState() == 1L && rule.meets(values, addrField, otherField)) {
                ids.add(rule.getId());
            }
        }
        // Null, not an empty array, when nothing matched.
        return ids.isEmpty() ? null : ids.toArray(new Long[0]);
    }

    // the flow decoders pass the flow's addresses

    public Long[] lookupForAlert(Address src, Address dst, boolean isV6, long sPort, long dPort,
            long inIf, long outIf, long proto, long tos, long appId) {
        // Converts both addresses to numbers and defers to the BigInteger overload.
        return lookupForAlert(src.getAddrBigInt(), dst.getAddrBigInt(), isV6, sPort, dPort, inIf, outIf, proto, tos, appId);
    }
}
