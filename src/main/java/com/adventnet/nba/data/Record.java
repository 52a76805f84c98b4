package com.adventnet.nba.data;

/**
 * One flow as the engine's Translator hands it to a session.
 */
public class Record {
}
