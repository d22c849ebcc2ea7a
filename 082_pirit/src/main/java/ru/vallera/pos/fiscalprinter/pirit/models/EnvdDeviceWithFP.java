/*
 * Uses every inherited default unchanged, so hasEklz returns false.
 */
package ru.vallera.pos.fiscalprinter.pirit.models;

public class EnvdDeviceWithFP extends AbstractStartPirit {

}
