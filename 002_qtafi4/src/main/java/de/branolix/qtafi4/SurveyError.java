/*
 * Request outcomes set by QMLRequest and checked by the processor.
 */
package de.branolix.qtafi4;

public enum SurveyError {

    OK, AUTHENTICATIONERROR, FILE_NOT_FOUND, PROJECT_ERROR;
}
