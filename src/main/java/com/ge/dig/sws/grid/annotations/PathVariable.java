/*
 * Runtime-retained marker for method parameters, carrying an optional string value that defaults
 * to empty.
 */
package com.ge.dig.sws.grid.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PathVariable {

	String value() default "";

}
