/*
 * Survey states on which the processor branches.
 */
package de.branolix.qtafi4;

public enum Runtime {

    ONLINE, TERMINATED, SETUP;
}
