package ru.vallera.viki.gwt.entities.dialog;

import java.util.function.BiConsumer;

import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.viki.gwt.entities.KeyboardListener;

/**
 * Weight read from the scales (keys are not typed into it). Each reading goes to the listener with
 * its text in kilograms (thousandths of the weight unit, three decimals).
 */
public class ScalesAccumulator implements KeyboardListener {

	private BiConsumer<String, WeightInfo> listener = (s, w) -> {
	};
	private WeightInfo weightInfo = new WeightInfo();

	public void setListener(BiConsumer<String, WeightInfo> listener) {
		this.listener = listener;
	}

	/**
	 * A new reading of the scales.
	 */
	public void onChangeWeight(WeightInfo weightInfo) {
		this.weightInfo = weightInfo;
		listener.accept(String.format("%.3f", weightInfo.getWeight() / 1000d).replace('.', ','), weightInfo);
	}

	public long getWeight() {
		return weightInfo.getWeight();
	}

	@Override
	public void copy() {
	}

	@Override
	public void paste() {
	}

	@Override
	public void applyKey(char keyCode) {
	}

	@Override
	public void applyString(String key) {
	}

	@Override
	public void applyDelimiter(String delimiter) {
	}

	@Override
	public void applyBackspace() {
	}

	@Override
	public void applyAction() {
	}

	@Override
	public void addAction() {
	}
}
