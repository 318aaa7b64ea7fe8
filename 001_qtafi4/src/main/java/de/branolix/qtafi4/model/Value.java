/*
 * Pairs a category key with its label, plus a missing flag that starts false.
 */
package de.branolix.qtafi4.model;

import java.io.Serializable;

import org.jsoup.Jsoup;

/**
 * class for Value-Label Combination
 */
public class Value implements Serializable {

    private static final long serialVersionUID = 1L;
    public String key;
    public String label;
    boolean missing = false;

    public Value() {

    }

    public Value(String key, String label) {
        this.key = key;
        this.label = label;
    }

    /**
     * Returns the label's visible text after Jsoup HTML parsing.
     */
    public String getCleanedLabel() {
        return Jsoup.parse(label).text();
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    public boolean isMissing() {
        return missing;
    }

}
