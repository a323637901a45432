/*
 * A Hashtable of objects used as a KeyValueStore; like any Hashtable it rejects null keys and
 * values.
 */
package app.core2;

import app.util2.KeyValueStore;

import java.util.Hashtable;

public final class ObjectMap extends Hashtable<Object, Object> implements KeyValueStore {
}
