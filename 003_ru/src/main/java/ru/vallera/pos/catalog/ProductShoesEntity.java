/*
 * A marked product that never reports excise, whatever its category mask holds.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;

public class ProductShoesEntity extends ProductMarkedEntity implements Serializable {

	private static final long serialVersionUID = -6597284549519721080L;

	@Override
	public boolean isExcise() {
		return false;
	}

}
