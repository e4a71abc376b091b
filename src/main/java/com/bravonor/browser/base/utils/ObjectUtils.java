/*
 * Null checks used across the base classes; isNotNull is the negation of isNull.
 */
package com.bravonor.browser.base.utils;

public class ObjectUtils {
    
    public static final boolean isNull(Object object) {
        return object == null ? true : false;
    }
    
    public static final boolean isNotNull(Object object) {
        return !isNull(object);
    }
}
