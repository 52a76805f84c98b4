package com.adventnet.nba.engine;

import com.adventnet.nba.data.Record;
import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.packets.TemplateRecord;

/**
 * Turns a flow (with its template, for a template-based one) into the records the engine's
 * sessions take: one record a flow.
 */
public class Translator {

    private static Translator translator = null;

    public static synchronized Translator getInstance() {
        if (translator == null) {
            translator = new Translator();
        }
        return translator;
    }

    public Record[] translate(Flow flow, TemplateRecord template) {
        return new Record[]{new Record()};
    }
}
