/*
 * Holds the PVALUE text of one row; only classes of this package can make one.
 */
package com.adventnet.nba.meta;

/**
 * One engine parameter: a row of the EngineParameter table.
 */
public class Parameter {

    private String value = null;

    Parameter(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
