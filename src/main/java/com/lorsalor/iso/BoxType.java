package com.lorsalor.iso;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime annotation holding a type value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface BoxType {

    /**
     * Kept at runtime so the type code can be read by reflection.
     */
    int value();
}
