package ru.vallera.loyal.model;

/**
 * By which code goods are named in an action.
 */
public enum GoodsIDType {
	ITEM(1),
	REMOTE_ID(2);

	public final int code;

	GoodsIDType(int code) {
		this.code = code;
	}
}
