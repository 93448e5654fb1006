/*
 * Per-element style contract, implemented by BaseStyleSheet for stored properties and
 * EmptyStyleSheet as an inert placeholder.
 */
package com.zensara.easyread.book.stylesheet;

public interface StyleSheet {
    boolean isEmpty();
    void setAttribute(String name, String value);
    String attribute(String name);
    Margin margin(Margin defaultMargin);
    Padding padding(Padding defaultPadding);
    Border border();

    StyleSheet parent();
    void setParent(StyleSheet parent);
}
