/*
 * Stand-in for the i18nlog library's annotation (that library is not served by a registry).
 * Marks a constant as a message key and gives its default text.
 */
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface I18NMessage {
    String value();
}
