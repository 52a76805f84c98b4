/*
 * Carries the Formatizer a field's text is read with; FieldCatalog makes every Field and shares
 * one Formatizer between the IP and IPV6 fields.
 */
package com.adventnet.nba.meta;

/**
 * One field a rule can hold ranges for.
 */
public class Field {

    private Formatizer formatizer = null;

    Field(Formatizer formatizer) {
        this.formatizer = formatizer;
    }

    /**
     * True when the id names a field of the FieldCatalog.
     */
    public static boolean isValid(Long id) {
        // A null id gives false.
        return FieldCatalog.getInstance().get(id) != null;
    }

    /**
     * Null for the fields whose text is a plain decimal number.
     */
    public Formatizer getFormatizer() {
        return formatizer;
    }
}
