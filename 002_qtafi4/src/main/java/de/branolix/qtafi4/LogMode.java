/*
 * Logging levels a project configuration reports: off or verbose.
 */
package de.branolix.qtafi4;

public enum LogMode {
    OFF,
    VERBOSE
}
