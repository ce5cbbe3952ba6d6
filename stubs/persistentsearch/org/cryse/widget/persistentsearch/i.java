/*
 * Stand-in for the search bar widget's voice recognition delegate: a() adds a recognition
 * language, b() tells whether voice input is available, c() starts listening.
 */
package org.cryse.widget.persistentsearch;

public interface i {
    void a(String language);

    boolean b();

    void c();
}
