/*
 * Note is the one tool under which touches still reach the gesture detector instead of drawing.
 */
package com.velvalix.frame.pdf.type;

/**
 * The reader's tools: a note placed by a tap, free-hand ink, a straight line, a squiggly
 * underline and the eraser.
 */
public enum ToolType {
    Note, Ink, Line, Squiggly, Eraser
}
