/*
 * A predicate that decides whether an Item is accepted.
 */
package app.filter;

import app.model.Item;

interface Filter {
    boolean accept(Item item);
}
