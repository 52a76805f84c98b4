/* Stand-in for the probe-to-central message builder. */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.Map;

public class DataObjectUtil
{
    /** Every value must be serializable, as the messages are sent serialized. */
    public static DataObject getDataObject(Map<String, Object> values) throws NotSerializableException
    {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() != null && !(e.getValue() instanceof Serializable)) {
                throw new NotSerializableException(e.getKey());
            }
        }
        return new DataObject(values);
    }
}
