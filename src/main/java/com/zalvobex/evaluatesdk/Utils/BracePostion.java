/*
 * Holds a pair of begin and end positions as public ints.
 */
package com.zalvobex.evaluatesdk.Utils;

public class BracePostion {
    public int beginPos, endPos;

    public BracePostion(int beginPos, int endPos) {
        this.beginPos = beginPos;
        this.endPos = endPos;
    }
}
