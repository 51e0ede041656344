/*
 * Stand-in for the Sprinkles annotation @Column: maps a field (long, int, boolean, String,
 * double or float) to a column.
 */
package se.emilsjolander.sprinkles.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String value();
}
