/*
 * An ordered list of rules plus the alert flag; RulesSession walks getRules in order to match a
 * flow.
 */
package com.adventnet.nba.rules;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The rules a RulesSession matches flows against.
 */
public class RuleSet {

    private boolean alert = false;
    private ArrayList<Rule> rules = new ArrayList<Rule>();

    /**
     * alert is true for the alert profiles' rule set.
     */
    public RuleSet(boolean alert) {
        this.alert = alert;
    }

    public void add(Rule rule) {
        rules.add(rule);
    }

    public ArrayList<Rule> getRules() {
        // The list itself is returned, so rules added later show in lookups too.
        return rules;
    }

    /**
     * The fields the rules hold ranges for.
     */
    public Long[] getFieldList() {
        // The LinkedHashSet drops repeats and keeps the order fields were first met.
        LinkedHashSet<Long> fields = new LinkedHashSet<Long>();
        for (Rule rule : rules) {
            for (Long field : rule.getFields()) {
                fields.add(field);
            }
        }
        return fields.toArray(new Long[0]);
    }
}
