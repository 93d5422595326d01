package com.ge.dig.sws.grid.annotations;

import com.ge.dig.sws.grid.enums.RequestMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use only on service methods to map the desired Rest endpoint to the defined
 * method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface RequestMapping {

	// When no method is listed, the mapping accepts GET only.
	RequestMethod[] method() default RequestMethod.GET;

	String value() default "";

	// False by default, so a mapping is whitelisted only when marked.
	boolean whitelisted() default false;

}
