package ru.vallera.pos.check;

import ru.cynelin.start.catalog.GoodsType;

/**
 * Base of the positions that carry a marking code (tobacco, shoes), each of its own goods type.
 */
public abstract class PositionMarkedEntity extends PositionEntity {
	private static final long serialVersionUID = 1L;

	public abstract GoodsType getGoodsType();
}
