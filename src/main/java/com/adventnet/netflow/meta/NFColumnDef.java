/*
 * A plain holder that NFTableQueryInfo fills through its package-private fields and that the
 * getters then read. The per-database lookups upper-case the key, so "psql" finds "PSQL". The
 * formatizer falls back to the column-wide name, while the data type and default value are null
 * for a database that is not listed.
 */
package com.adventnet.netflow.meta;

import java.util.HashMap;
import java.util.Map;

/**
 * One column of a flow table: its name, its data type in each database ("PSQL", "MSSQL",
 * "MYSQL", "VW"; none means the column is left out there), its index number (-1 for none), the
 * template field or fields it is filled from, its formatizer and its default value.
 */
public class NFColumnDef
{
    private final Long id;
    private final String name;
    /**
     * The single template field. fieldList is used instead when the column names several, and both
     * stay null when it names none.
     */
    Long field = null;
    long[] fieldList = null;
    long columnIndex = -1;
    /**
     * The column-wide default; getDefValue gives the per-database one.
     */
    String defaultValue = "";
    /**
     * Used for any database that has no formatizer name of its own.
     */
    String formatizerName = "LongDataStringizer";
    final Map<String, String> dataTypes = new HashMap<String, String>();
    final Map<String, String> defValues = new HashMap<String, String>();
    final Map<String, String> formatizerNames = new HashMap<String, String>();

    public NFColumnDef(Long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Long getField()
    {
        return field;
    }

    public long[] getFieldList()
    {
        return fieldList;
    }

    public long getColumnIndex()
    {
        return columnIndex;
    }

    public String getDataType(String db)
    {
        return dataTypes.get(db.toUpperCase());
    }

    public String getDefValue(String db)
    {
        return defValues.get(db.toUpperCase());
    }

    public String getFormatizerName(String db)
    {
        return formatizerNames.getOrDefault(db.toUpperCase(), formatizerName);
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String toString()
    {
        // Markup-like text for logs, in which the type map prints as its own toString.
        return "<Column ID=\"" + id + "\" NAME=\"" + name + "\" INDEX=\"" + columnIndex + "\" FIELD=\"" + field + "\" TYPES=\"" + dataTypes + "\" DEFAULT=\"" + defaultValue + "\"/>";
    }
}
