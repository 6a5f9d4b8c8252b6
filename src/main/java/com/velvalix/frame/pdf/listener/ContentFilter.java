/*
 * Predicate over an annotation's content text; true makes the page view frame that annotation's
 * icon.
 */
package com.velvalix.frame.pdf.listener;

/**
 * Picks the annotation contents the reader marks as hot areas (framed on the page).
 */
public interface ContentFilter {
    boolean accept(String content);
}
