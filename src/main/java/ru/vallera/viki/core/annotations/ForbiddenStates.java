package ru.vallera.viki.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.vallera.viki.core.base.ForbiddenState;

/**
 * States in which the annotated scenario implementation may not run.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForbiddenStates {
	ForbiddenState[] value();
}
