package com.ge.dig.sws.grid.annotations;

import com.ge.dig.sws.grid.enums.ParamLocation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use on service method parameters to bind them to a request parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParam {

	/**
	 * By default a parameter may come from any of query, header or body.
	 */
	ParamLocation[] location() default { ParamLocation.QUERY, ParamLocation.HEADER, ParamLocation.BODY };

	/**
	 * Parameters are required unless explicitly marked otherwise.
	 */
	boolean required() default true;

	String value() default "";

}
