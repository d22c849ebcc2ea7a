/*
 * Lets each column enum supply the one-based position used as its row key.
 */
package ru.vallera.pos.check.service.start.filereports.fields;

public interface IField {
    int getIndex();
}
