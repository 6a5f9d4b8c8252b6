/*
 * Holds one page render in flight: the renderer and progress object are fixed at construction, and
 * only the cancelled flag can change afterwards.
 */
package com.dorlavio.szjc.sdk.read.bean;

import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.common.Renderer;

/**
 * A page render under way: its renderer, its progress and whether it was cancelled.
 */
public class RenderPage {
    public final Renderer renderer;
    public final Progressive progressive;
    /**
     * Public and mutable, so a running render can be marked cancelled in place while the other two
     * fields stay as they were.
     */
    public boolean cancelled;

    public RenderPage(Renderer renderer, Progressive progressive, boolean cancelled) {
        this.renderer = renderer;
        this.progressive = progressive;
        this.cancelled = cancelled;
    }
}
