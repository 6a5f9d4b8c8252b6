/*
 * Callback interface that hands a single Boolean result back to its caller.
 */
package com.velvalix.frame.guide.data;

public interface BooleanCallback {
    void onResult(Boolean isFirst);
}
