/*
 * Callbacks that get the uid string of a clicked element, one for each kind of click.
 */
package de.evsania.qtafi.surveymanager.rap.composites;

public interface ClickListener {
        public void dblclick(String uid);
        public void singleclick(String uid);
}
