package ru.vallera.pos.fiscalprinter.pirit.models;

/**
 * An ENVD device with fiscal memory that is not yet in fiscal mode.
 */
public class NonActivatedEnvdDeviceWithFP extends EnvdDeviceWithFP {
}
