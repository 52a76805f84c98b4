/*
 * Keeps a rule's ranges grouped by field id; RulesSession calls meets with a flow's values, which
 * tries each field in turn and stops at the first field no value passes.
 */
package com.adventnet.nba.rules;

import com.adventnet.nba.dstruct.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A rule: the ranges it holds for each field. A flow meets the rule when, for every field the rule
 * has ranges for, one of the flow's values for that field is held by an included range (or the
 * field has excluded ranges only) and by no excluded range.
 */
public class Rule {

    private Long id = null;
    private String name = null;
    private String desp = null;
    private Long ctgy = null;
    private long state = 0L;
    /**
     * Insertion order is kept, so getFields and RuleSet.getFieldList list fields in the order
     * ranges were first added.
     */
    private LinkedHashMap<Long, ArrayList<Range>> ranges = new LinkedHashMap<Long, ArrayList<Range>>();

    /**
     * A rule needs an id and at least one range.
     */
    public static boolean isValid(Rule rule) {
        return rule != null && rule.id != null && !rule.ranges.isEmpty();
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesp(String desp) {
        this.desp = desp;
    }

    public void setCtgy(Long ctgy) {
        this.ctgy = ctgy;
    }

    /**
     * 1 for an active rule, 0 for an inactive one.
     */
    public void setState(long state) {
        this.state = state;
    }

    public long getState() {
        return state;
    }

    public void add(Long field, Range range) {
        // The first range of a field creates its list.
        ArrayList<Range> list = ranges.get(field);
        if (list == null) {
            list = new ArrayList<Range>();
            ranges.put(field, list);
        }
        list.add(range);
    }

    public Long[] getFields() {
        return ranges.keySet().toArray(new Long[0]);
    }

    /**
     * values holds the flow's values by field. The address is one criterion over two fields: the
     * flow's values stand under addrField, and the ranges of the other family (otherField) are
     * passed over when the rule holds ranges of the flow's family too.
     */
    public boolean meets(HashMap<Long, Object[]> values, Long addrField, Long otherField) {
        for (Map.Entry<Long, ArrayList<Range>> e : ranges.entrySet()) {
            // Example: a rule with ranges under both IP and IPV6, checked for an IPv6 flow, skips
            // its IP ranges.
            if (e.getKey().equals(otherField) && ranges.containsKey(addrField)) {
                continue;
            }
            Object[] vals = values.get(e.getKey());
            // A field the flow holds no value for fails the rule, so a rule whose address ranges
            // are all of the other family never meets the flow.
            if (vals == null || !meetsAny(e.getValue(), vals)) {
                return false;
            }
        }
        return true;
    }

    private static boolean meetsAny(ArrayList<Range> list, Object[] vals) {
        // Each value is judged alone, and the first that passes settles it.
        for (Object val : vals) {
            boolean hasIncl = false;
            boolean in = false;
            boolean out = false;
            for (Range r : list) {
                hasIncl = hasIncl || !r.isExcl();
                if (r.contains(val)) {
                    out = out || r.isExcl();
                    in = in || !r.isExcl();
                }
            }
            // Example: ranges include 1-1024 and exclude 22; ports (22, 5000) fail, 22 being
            // excluded and 5000 not included, while (50000, 443) pass through 443.
            if (!out && (in || !hasIncl)) {
                return true;
            }
        }
        return false;
    }
}
