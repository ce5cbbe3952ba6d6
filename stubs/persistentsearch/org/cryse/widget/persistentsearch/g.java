/*
 * Stand-in for the search bar widget's callback that delivers suggestions found in the background.
 */
package org.cryse.widget.persistentsearch;

import java.util.List;

public interface g {
    void a(List<d_2> suggestions);
}
