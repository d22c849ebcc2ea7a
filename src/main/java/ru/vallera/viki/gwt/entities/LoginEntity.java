package ru.vallera.viki.gwt.entities;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.LoginTask;

/**
 * The login screen: its description and the PIN typed on the hardware keyboard (digits and
 * backspace), which the browser shows.
 */
public class LoginEntity extends Entity<LoginTask, BaseShadow, Info> {

	private static final Logger log = LoggerFactory.getLogger(LoginEntity.class);

	private final VikiStringProperty description = VikiStringProperty.empty();
	private VikiStringProperty pin = VikiStringProperty.empty();
	private String fillChar;

	public LoginEntity() {
		super(new Info());
	}

	@Override
	protected LoginTask generateTask(BaseShadow shadow) {
		return new LoginTask()
				.setDescription(shadow.registerClientProperty(description))
				.setPin(shadow.registerClientProperty(pin))
				.setFillChar(fillChar);
	}

	@Override
	protected BaseShadow generateShadow(int entityId) {
		return new BaseShadow(entityId);
	}

	public LoginEntity setDescription(String description) {
		this.description.set(description);
		return this;
	}

	public LoginEntity setFillChar(String fillChar) {
		this.fillChar = fillChar;
		return this;
	}

	public LoginEntity setPin(VikiStringProperty pin) {
		this.pin = pin;
		return this;
	}

	/**
	 * A digit is added to the PIN, backspace removes the last one.
	 */
	@Override
	public boolean applyRawKey(Key key) {
		char c = key.getCharacter();
		if (c >= '0' && c <= '9') {
			pin.set(StringUtils.defaultString(pin.get()) + c);
			return true;
		}
		if (key.isBackspace()) {
			pin.set(StringUtils.chop(pin.get()));
			return true;
		}
		return super.applyRawKey(key);
	}

	/**
	 * The PIN is not copied.
	 */
	@Override
	public boolean copy() {
		return true;
	}

	/**
	 * The digits of the clipboard text are added to the PIN.
	 */
	@Override
	public boolean paste() {
		try {
			String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			pin.set(StringUtils.defaultString(pin.get()) + StringUtils.getDigits(text));
		} catch (Exception e) {
			log.warn("Can't paste", e);
		}
		return true;
	}

	public void clear() {
		pin.set("");
	}
}
