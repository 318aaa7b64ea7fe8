package de.branolix.qtafi4.model;

/**
 * The Options of the Questionnaire
 */
public class QuestionnaireOptions {

    /**
     * Page direction, left-to-right by default.
     */
    public String pagedir = "ltr";
    public String formatter = "main";

}
