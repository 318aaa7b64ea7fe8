/*
 * Incident kinds, each carrying the short code that SQLLog writes into the incidenttype column.
 */
package de.branolix.qtafi4.log;

public enum IncidentType {
    SEVERE((short) 1),
    CRITICAL((short) 2),
    INFO((short) 3),
    AUTHENTICATIONERROR((short) 4);

    private final short value;

    private IncidentType(short value) {
        this.value = value;
    }

    public short getValue() {
        return value;
    }
}
