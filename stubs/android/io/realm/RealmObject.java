/*
 * Stand-in for Realm's RealmObject (stubs/: Realm's native library cannot load on this JVM).
 * The base of every class the in-memory store keeps.
 */
package io.realm;

public abstract class RealmObject {
}
