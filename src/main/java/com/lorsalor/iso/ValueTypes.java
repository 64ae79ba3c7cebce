package com.lorsalor.iso;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime annotation binding a member by its parameter (or field) class and under each listed box id.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ValueTypes {

    int[] value() default {};
}
