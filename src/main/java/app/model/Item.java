/*
 * An empty abstract base type for the objects that Filter tests.
 */
package app.model;

public abstract class Item {
}
