package ru.vallera.pos.egais.rests;

/**
 * Unit in which a write-off position's quantity is counted.
 */
public enum WriteOffMeasureType {
	DECILITRES
}
