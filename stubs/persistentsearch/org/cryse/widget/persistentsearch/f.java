/*
 * Stand-in for the search bar widget's suggestion cache, keyed by query.
 */
package org.cryse.widget.persistentsearch;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class f {
    public final Map<String, a_2> a = new ConcurrentHashMap<>();

    public class a_2 {
        final List<d_2> results;

        public a_2(String query, List<d_2> results) {
            this.results = results;
        }
    }
}
