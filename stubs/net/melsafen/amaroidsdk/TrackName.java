package net.melsafen.amaroidsdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the analytics SDK's screen-name annotation: the name TrackHelper reports for a
 * tracked activity or fragment.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TrackName {
    String value();
}
