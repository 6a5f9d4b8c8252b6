/*
 * getValue gives the number passed to the page when adding an annotation and matched against
 * saveAnnotations' excluded types; e.g. Ink gives 15.
 */
package com.velvalix.frame.pdf.type;

/**
 * PDF annotation subtypes with their numbers (in the order of the PDF specification).
 */
public enum AnnotType {
    Note(1), Link(2), Line(4), Squiggly(11), Stamp(13), Ink(15), Popup(16), Screen(21);

    private final int value;

    AnnotType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
