package ru.vallera.pos.scales;

import java.util.Locale;

/**
 * A named container whose weight (in grams) is taken off the weighed product.
 */
public class Tare {

	private String name;
	private int weight;

	public Tare(String name, int weight) {
		this.name = name;
		this.weight = weight;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * The weight in kilograms, e.g. 150 g gives "0.150 кг".
	 */
	public String getWeightString() {
		return String.format(Locale.ROOT, "%.3f кг", weight / 1000.0);
	}
}
