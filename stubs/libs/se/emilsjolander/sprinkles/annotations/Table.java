/*
 * Stand-in for the Sprinkles annotation @Table: names the database table of a Model class.
 */
package se.emilsjolander.sprinkles.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String value();
}
