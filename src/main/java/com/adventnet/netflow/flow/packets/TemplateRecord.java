/*
 * Holds one v9 or IPFIX template and precomputes each field's offset as the running sum of the
 * lengths before it. A data record's field can then be found by type without walking the record.
 * Records sit back to back, recordLength bytes each.
 */
package com.adventnet.netflow.flow.packets;

/**
 * A NetFlow v9 or IPFIX template: the field types of its records in order and their lengths, so
 * each field's place in a data record is known.
 */
public class TemplateRecord
{
    private final long templateId;
    private final long[] fieldTypes;
    private final long[] fieldLengths;
    private final long[] fieldOffsets;
    private final long recordLength;

    public TemplateRecord(long templateId, long[] fieldTypes, long[] fieldLengths)
    {
        this.templateId = templateId;
        this.fieldTypes = fieldTypes;
        this.fieldLengths = fieldLengths;
        this.fieldOffsets = new long[fieldTypes.length];
        // For example, lengths {4, 4, 1} give offsets 0, 4, 8 and recordLength 9; a template with
        // no fields has length 0.
        long offset = 0;
        for (int i = 0; i < fieldTypes.length; i++) {
            fieldOffsets[i] = offset;
            offset += fieldLengths[i];
        }
        this.recordLength = offset;
    }

    public long getTemplateId()
    {
        return templateId;
    }

    public long[] getFieldTypes()
    {
        return fieldTypes;
    }

    public long getRecordLength()
    {
        return recordLength;
    }

    /**
     * {offset in the record, length} of the field type, or null when the template lacks it.
     */
    public long[] getFieldInfo(Long fieldType)
    {
        if (fieldType == null) {
            return null;
        }
        for (int i = 0; i < fieldTypes.length; i++) {
            // The Long is unboxed for the comparison; if a type is listed twice, the first place
            // wins.
            if (fieldTypes[i] == fieldType) {
                return new long[] {fieldOffsets[i], fieldLengths[i]};
            }
        }
        return null;
    }

    /**
     * The place of the first of the field types that the template holds (such as the IPv4 or the
     * IPv6 source address), or null when it holds none.
     */
    public long[] getFieldsInfo(long[] types)
    {
        // The order of types sets precedence: with {IPv4 source, IPv6 source}, the IPv4 field wins
        // when both exist.
        for (long type : types) {
            long[] info = getFieldInfo(type);
            if (info != null) {
                return info;
            }
        }
        return null;
    }
}
