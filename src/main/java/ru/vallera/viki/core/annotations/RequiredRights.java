package ru.vallera.viki.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.vallera.viki.user.VikiRight;

/**
 * User rights needed to run the annotated scenario interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiredRights {
	VikiRight[] value();
}
