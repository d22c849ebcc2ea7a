/*
 * A product subtype that keeps only ProductEntity's inherited state.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;

public class ProductPieceEntity extends ProductEntity implements Serializable {

	private static final long serialVersionUID = 1L;
}
