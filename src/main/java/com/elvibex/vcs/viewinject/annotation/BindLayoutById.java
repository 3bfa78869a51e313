/*
 * Runtime annotation placed on a type, carrying a layout name as a string plus an activity flag
 * defaulting true.
 */
package com.elvibex.vcs.viewinject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BindLayoutById {
    public String layoutId();
    public boolean isActivity() default true;
}
