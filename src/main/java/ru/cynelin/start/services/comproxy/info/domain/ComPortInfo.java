package ru.cynelin.start.services.comproxy.info.domain;

/**
 * A port entry of the ComProxy info answer. The cash reads none of its values.
 */
public class ComPortInfo {
}
