/*
 * Authentication modes a project configuration reports, chosen from its configured text.
 */
package de.branolix.qtafi4;

public enum AuthenticationType {
    
    NO,
    PIN,
    OPEN,
    REQUEST,
    COOKIE,
    PIN_THEN_OPEN,
    URL,
    URLBASE64
}
