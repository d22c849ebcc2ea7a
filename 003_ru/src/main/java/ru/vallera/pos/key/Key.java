package ru.vallera.pos.key;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Function;

import org.cef.OS;
import org.cef.handler.CefKeyboardHandler;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс-обертка клавиши.
 */
public class Key implements Comparable<Key>, Serializable {
	private static final long serialVersionUID = 2190920550098191801L;
	private static final Logger log = LoggerFactory.getLogger(Key.class);
	
	/**
	 * Время создания события.
	 */
	private final long timestamp;
	
	/**
	 * Символ клавиши.
	 */
	private final char character;
	
	/**
	 * Состояние клавиши (нажатие)-отпускание
	 */
	private final State state;

	/**
	 * Тип события клавиатуры 
	 */
	private final KeyEventType keyEventType;
	
	private Key(char character, State state, KeyEventType keyEventType) {
		this.character = character;
		this.state = state;
		this.keyEventType = keyEventType;
		this.timestamp = System.nanoTime();
	}
	
	private Key(State state) {
		this(SpecialKeys.EMPTY.me, state, KeyEventType.KEY_RAW);
	}
	
	public boolean isEscape() {
		return SpecialKeys.ESCAPE.is(character);
	}
	
	public boolean isMultiply() {
		return character == '*';
	}
	
	public boolean isEmpty() {
		return SpecialKeys.EMPTY.is(character);
	}
	
	public boolean isEnter() {
		return isReturn() || SpecialKeys.ENTER.is(character);
	}
	
	public boolean isBackspace() {
		return SpecialKeys.BACKSPACE.is(character);
	}
	
	public boolean isIgnored() {
		return state == Key.State.IGNORED;
	}
	
	public boolean isReturn() {
		return SpecialKeys.RETURN.is(character);
	}
	
	public boolean isDown() {
		return state == State.DOWN;
	}

	/**
	 * Рассчитывает разницу между нынешней и указанной клавишами по времени.  
	 * @param key клавиша с которой производится сравнение.
	 * @return время между клавишами в наносекундах.
	 */
	public long between(Key key) {
		return this.timestamp - key.timestamp;
	}
	
	public boolean isSpecialKey() {
		return Arrays.stream(SpecialKeys.values()).anyMatch(s -> s.is(character));
	}
	
	public State getState() {
		return state;
	}
	
	/**
	 * @return charCode нажатой клавиши
	 */
	public char getCharacter() {
		return character;
	}
	
	/**
	 * Для отладки
	 */
	@Override
	public String toString() {
		return String.format("Key [code=%d; character=%s; state=%s; time=%s]", 
				(int)character, 
				isSpecialKey() ? "spec" : asString(),
				state,
				timestamp);
	}
	
	/**
	 * Генерация клавиши из системной клавиши-события.
	 */
	public static Key of(CefKeyboardHandler.CefKeyEvent cefEvent) {
		log.debug(cefEvent.toString());
		Key key = handler.apply(cefEvent);
		log.debug("key = " + key);
		return key;
	}

	private static Function<CefKeyboardHandler.CefKeyEvent, Key> handler = OS.isLinux()?Key::createLinuxHandler:Key::createWindowsHandler;

	private static Key createLinuxHandler(CefKeyboardHandler.CefKeyEvent cefEvent) {
		Key result;
		switch(cefEvent.type){
			case KEYEVENT_CHAR:
				result = new Key(cefEvent.character, Key.State.DOWN, KeyEventType.KEY_CHAR);
				break;
			case KEYEVENT_KEYUP:
				result = new Key(Key.State.UP);
				break;
			case KEYEVENT_RAWKEYDOWN:
				if( cefEvent.native_key_code == 32) {
					result = new Key((char) cefEvent.native_key_code, Key.State.DOWN, KeyEventType. KEY_RAW);
				} else {
					result = new Key(Key.State.IGNORED);
				}
				break;
			default:
				result = new Key(Key.State.IGNORED);
				break;
		}
		return result;
	}

	private static Key createWindowsHandler(CefKeyboardHandler.CefKeyEvent cefEvent) {
		Key result;
		switch(cefEvent.type) {
			case KEYEVENT_CHAR:
				result = new Key(cefEvent.character, Key.State.DOWN, KeyEventType.KEY_CHAR);
				break;

			case KEYEVENT_KEYUP:
				result = new Key(Key.State.UP);
				break;

			case KEYEVENT_RAWKEYDOWN:
				char key_code = (char)cefEvent.windows_key_code;
				// коды функциональных клавиш F1..F12
				if( 'p' <= key_code && key_code <= '{' ) {
					result = new Key((char) cefEvent.windows_key_code, Key.State.DOWN, KeyEventType. KEY_RAW);
				} else if( SpecialKeys.BACKSPACE.is(key_code) || SpecialKeys.RETURN.is(key_code) || SpecialKeys.ESCAPE.is(key_code) ) {
					result = new Key((char) cefEvent.windows_key_code, Key.State.DOWN, KeyEventType.KEY_RAW);
				} else {
					result = new Key(Key.State.IGNORED);
				}
				break;

			default:
				result = new Key(Key.State.IGNORED);
				break;
		}

		return result;
	}

	/**
	 * @return символьный код клавиши.
	 */
	public String asString() {
		return String.valueOf(character);
	}
	
	@Override
	public int compareTo(@NotNull Key o) {
		return Long.compare(this.timestamp, o.timestamp);
	}
	
	/**
	 * Характеристика клавиш с точки зрения их кодов.
	 */
	enum SpecialKeys {
		EMPTY('\u0000'),
		ESCAPE('\u001B'),
		RETURN('\r'),
		BACKSPACE('\b'),
		ENTER('\n');
		private final char me;
		
		SpecialKeys(char me) {
			this.me = me;
		}
		
		public boolean is(char ch) {
			return me == ch;
		}
	}
	
	enum State {
		UP, DOWN, IGNORED;
	}

	public KeyEventType getKeyEventType() {
		return keyEventType;
	}
}
