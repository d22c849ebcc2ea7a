/*
 * Three alignment choices, right, left and centre, with no extra data.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

public enum ShtrihAlignment {
    RIGHT, LEFT, CENTRE
}
