/*
 * A product subtype adding no state of its own to ProductEntity.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;

public class ProductClothesEntity extends ProductEntity implements Serializable {

	private static final long serialVersionUID = 1L;
}
