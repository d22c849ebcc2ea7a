/*
 * Collects free text from an on-screen keyboard and sends the current string to an input listener
 * after each change. Keys, backspace and applyString pass through the input validator, and a
 * rejected result leaves the stored text as it was. Calling reset() does not clear the text at
 * once. It sets a flag, and the next key, backspace or paste clears the text before it acts, so
 * typing replaces the old value instead of extending it. Copy and paste use the system clipboard.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class KeyboardAccumulator extends BaseAccumulator {
	/**
	 * Set by reset() and consumed by checkReset(). It turns the next edit into a replace instead
	 * of an append.
	 */
	private boolean reset;
	private InputValidator inputValidator = InputValidator.of();
	/**
	 * Package-private so PasswordAccumulator can call it directly. The first argument is the raw
	 * input and the second is the text to display.
	 */
	BiConsumer<String, String> inputListener;
	private String inputString = "";
	private String initText = "";

	/**
	 * Default is no practical limit. doAppendDecimal only appends while the current length is
	 * below this value.
	 */
	private int maxLength = Integer.MAX_VALUE;
	/**
	 * Starts true, and reset() and setInitValue() set it back to true. Here it is only read
	 * through isHidden().
	 */
	private boolean hidden = true;

	public void switchHidden(){
		hidden = !hidden;
	}

	public boolean isHidden(){
		return hidden;
	}

	public KeyboardAccumulator(Consumer<String> inputListener, Consumer<String> onMainButtonAction) {
		this(inputListener, onMainButtonAction, null);
	}

	public KeyboardAccumulator(Consumer<String> inputListener, Consumer<String> onMainButtonAction, Runnable onAddButtonAction) {
		// Wraps a one-argument consumer and drops the display argument. A null listener becomes a
		// no-op, so refresh() always has a listener to call.
		this.inputListener = inputListener != null ? (s, o) -> inputListener.accept(s) : (s, o) -> {
		};

		setOnMainButtonAction(onMainButtonAction);
		setOnAddButtonAction(onAddButtonAction);
	}

	public KeyboardAccumulator(Consumer<String> onSave) {
		this((s) -> {
		}, onSave);
	}

	@Override
	public void applyBackspace() {
		// checkReset runs first, so a backspace right after reset() leaves an empty string, not
		// the old text minus one character.
		checkReset();
		saveInput(doBackspace(inputString));
		refresh();
	}

	private void saveInput(String inputString) {
		// A value the validator rejects is dropped silently. An accepted null is stored as "".
		if (inputValidator.validate(inputString)) {
			this.inputString = StringUtils.defaultString(inputString);
		}
	}

	@Override
	public InputValidator getInputValidator() {
		return inputValidator;
	}

	private void checkReset() {
		if (reset) {
			reset = false;
			// The clearing also goes through the validator, so if "" is rejected the old text
			// stays.
			saveInput("");
		}
	}

	@Override
	public void applyString(String string) {
		saveInput(string);
		refresh();
	}

	@Override
	public KeyboardAccumulator setInputValidator(InputValidator validator) {
		this.inputValidator = validator;
		return this;
	}

	@Override
	public void copy() {
		// When the input is blank, initText is copied instead.
		Transferable stringSelection = new StringSelection(StringUtils.defaultIfBlank(inputString, initText));
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
	}

	@Override
	public void paste() {
		try {
			checkReset();
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				inputString = (String) clipboard.getData(DataFlavor.stringFlavor);
				refresh();
			} else {
				log.warn("Can't paste non string data {}", Arrays.toString(clipboard.getAvailableDataFlavors()));
			}
		} catch (Exception e) {
			log.warn("Can't paste", e);
			e.printStackTrace();
		}
	}

	@Override
	public void applyKey(char keyCode) {
		checkReset();
		saveInput(doAppendDecimal(inputString, keyCode));
		refresh();
	}

	@Override
	public void applyDelimiter(String delimiter) {
		// Only the first character of the delimiter is used. An empty delimiter makes charAt
		// throw.
		applyKey(delimiter.charAt(0));
	}

	/**
	 * Runs the appendDelimiter hook first. The key is added only while the length is below
	 * maxLength: with maxLength 3, "abc" plus 'd' stays "abc". A candidate the validator rejects
	 * falls back to the hooked string.
	 */
	protected String doAppendDecimal(String in, char keyCode) {
		in = appendDelimiter(in, keyCode);
		String val = StringUtils.length(in) < maxLength ? in + keyCode : in;
		return inputValidator.validate(val) ? val : in;
	}

	protected @NotNull
	String appendDelimiter(@NotNull String in, char keyCode) {
		return in;
	}

	private String doBackspace(String in) {
		// Backspace on empty input gives "" instead of throwing.
		return in.isEmpty() ? "" : in.substring(0, in.length() - 1);
	}

	public void refresh() {
		// Both arguments get the same plain text. PasswordAccumulator overrides this to mask the
		// second.
		inputListener.accept(inputString, inputString);
	}

	@Override
	public void setInputListener(BiConsumer<String, String> inputListener) {
		this.inputListener = inputListener;
	}

	@Override
	public String getInputString() {
		return inputString;
	}

	@Override
	public void setInitValue(String initText) {
		hidden = true;
		// initText is not placed into inputString. In this class it is read only by copy() as a
		// fallback.
		this.initText = initText;
	}

	public KeyboardAccumulator setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		return this;
	}

	@Override
	public void reset() {
		hidden = true;
		// Clearing is deferred to the next edit through checkReset.
		reset = true;
	}

	@Override
	public KeyboardAccumulator resetInputString(){
		// Clears at once, without the validator and without notifying the listener.
		inputString = "";
		return this;
	}

	@Override
	public String getDelimiter() {
		return ",";
	}
}
