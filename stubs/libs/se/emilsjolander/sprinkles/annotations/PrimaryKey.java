/*
 * Stand-in for the Sprinkles annotation @PrimaryKey: the column that save() replaces a row by.
 */
package se.emilsjolander.sprinkles.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
