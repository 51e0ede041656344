/*
 * Stand-in for the Sprinkles annotation @AutoIncrementPrimaryKey: an integer key that the database
 * assigns when the field is 0; save() writes the new key back into the field.
 */
package se.emilsjolander.sprinkles.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AutoIncrementPrimaryKey {
}
