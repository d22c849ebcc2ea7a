package ru.vallera.pos;

/**
 * A module of the cash desk that works with a device or an outside service.
 */
public interface HardwareModule {
}
