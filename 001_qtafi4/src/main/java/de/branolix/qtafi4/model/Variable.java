/*
 * Holds a variable's name and label; instances sort by name.
 */
package de.branolix.qtafi4.model;

import java.io.Serializable;

import org.jsoup.Jsoup;

/**
 * Class for store variablename and variablelabel
 */
public class Variable implements Serializable, Comparable<Variable> {

    private static final long serialVersionUID = 1L;
    public String name;
    public String label;

    public Variable() {

    }

    /**
     * Leaves name null, so such a variable fails validVariables, and compareTo throws
     * NullPointerException when either name is null.
     */
    public Variable(String label) {
        name = null;
        this.label = label;
    }

    public Variable(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getCleanedLabel() {
        return Jsoup.parse(label).text();
    }

    @Override
    public int compareTo(Variable o) {
        return name.compareTo(o.name);
    }

}
