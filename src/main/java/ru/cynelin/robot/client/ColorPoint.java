package ru.cynelin.robot.client;

import java.awt.Color;
import java.awt.Point;

/**
 * A screen point and the colour it must show (a button of the register's touch UI).
 */
public class ColorPoint {

	private final Point point;
	private final Color color;

	public ColorPoint(Point point, Color color) {
		this.point = point;
		this.color = color;
	}

	public Point getPoint() {
		return point;
	}

	public Color getColor() {
		return color;
	}
}
