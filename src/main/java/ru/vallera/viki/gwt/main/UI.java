package ru.vallera.viki.gwt.main;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the UI fills when it is ready (see {@link GwtUIManager#injectUIHere(Object)}):
 * a UI manager by its type, or any other object the UI holds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UI {
}
