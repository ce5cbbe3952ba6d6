/*
 * Stand-in for the search bar widget's suggestion builder, which the app implements: immediate
 * suggestions for a query, the cache, the background lookup, and the suggestions for no text.
 */
package org.cryse.widget.persistentsearch;

import java.util.Collection;

public interface h {
    Collection<d_2> a(String query);

    f a();

    void a(String query, g listener);

    Collection<d_2> b();
}
