/*
 * Runtime field annotation giving a view id and parent id as strings, both empty unless set.
 */
package com.elvibex.vcs.viewinject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BindViewById {
    public String id() default "";
    public String parentId() default "";
}
