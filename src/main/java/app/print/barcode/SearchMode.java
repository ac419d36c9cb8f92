/*
 * Two-constant enum, TYPE_MIN and TYPE_AUTO, with no fields or behaviour.
 */
package app.print.barcode;

public enum SearchMode {
    TYPE_MIN,
    TYPE_AUTO
};
