/*
 * Stand-in for the search bar widget's suggestion item (org.cryse.widget.persistentsearch, not
 * served by any registry), under the name the app calls: the shown title, the text a choice
 * puts into the field, and a type code.
 */
package org.cryse.widget.persistentsearch;

public class d_2 {
    public final String a;
    public final String value;
    public final int type;
    /** Free tag for the app. */
    public Object f;

    public d_2(String title, String value, int type) {
        this.a = title;
        this.value = value;
        this.type = type;
    }

    public d_2(String title, String value, int type, byte unused) {
        this(title, value, type);
    }
}
