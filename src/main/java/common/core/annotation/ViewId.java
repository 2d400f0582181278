/*
 * Annotation kept at run time so reflection can read it, allowed only on fields; its single int
 * element is passed to findViewById.
 */
package common.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a settings field to the view with the given id; read by SettingsBase at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewId {
    int viewid();
}
