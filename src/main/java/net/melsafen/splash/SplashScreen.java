/*
 * Runtime retention lets SplashActivity read it with getAnnotation; it goes on classes, and all
 * three elements must be given since none has a default.
 */
package net.melsafen.splash;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a splash screen: the layout it shows, the screen that follows and the delay.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SplashScreen {
    int layout();

    Class<?> next();

    int delay();
}
