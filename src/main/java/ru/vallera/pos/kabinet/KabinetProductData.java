package ru.vallera.pos.kabinet;

/**
 * A product sent to (or received from) the cabinet.
 */
public interface KabinetProductData {
}
