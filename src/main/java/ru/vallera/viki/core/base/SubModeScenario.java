package ru.vallera.viki.core.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A scenario shown as a part of the mode M: the menu treats it as that mode.
 */
public interface SubModeScenario<M extends ModeScenario> {

	/**
	 * The mode interface given as the type argument of SubModeScenario by the implementing class or
	 * by one of its interfaces.
	 */
	@SuppressWarnings("unchecked")
	default Class<M> getParentModeScenario() {
		return (Class<M>) modeOf(getClass());
	}

	private static Class<?> modeOf(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Type t : c.getGenericInterfaces()) {
				if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == SubModeScenario.class) {
					return (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
				}
				Class<?> raw = (Class<?>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t);
				Class<?> found = modeOf(raw);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
