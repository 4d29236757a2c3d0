/*
 * An empty abstract base type for the objects that Factory creates.
 */
package app.filter;

public abstract class Resource {
}
