package net.vallara.ads.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view holder field with the key of the theme view it is bound to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ThemeViewKey {
    /**
     * This must equal a view's "id" attribute value in the theme. Fields whose key no view has are
     * left unchanged. RUNTIME retention is needed because bindViewHolder reads it by reflection.
     */
    String name();
}
