/*
 * Runtime-retained marker with no members, placed on types or methods and readable through
 * reflection.
 */
package com.ge.dig.sws.grid.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD})
public @interface RequestCompleteOnReturn {

}
