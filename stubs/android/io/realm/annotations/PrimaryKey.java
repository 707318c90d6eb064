/*
 * Stand-in for Realm's @PrimaryKey (stubs/: Realm's native library cannot load on this JVM).
 * Marks the field whose value identifies a row, so insertOrUpdate replaces the row with that value.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
