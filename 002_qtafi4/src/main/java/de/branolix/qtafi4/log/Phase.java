/*
 * Processing phases, each carrying the short code that SQLLog stores in the phase column of a log
 * row.
 */
package de.branolix.qtafi4.log;

public enum Phase {
    REQUEST((short) 1),
    AUTHENTICATION((short) 2),
    PREPROCESS((short) 3),
    POSTPROCESS((short) 4),
    DEPLOY((short) 5);

    private final short value;

    private Phase(short value) {
        this.value = value;
    }

    public short getValue() {
        return value;
    }
}
