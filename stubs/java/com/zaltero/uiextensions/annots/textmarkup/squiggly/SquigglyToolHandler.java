// Stand-in for the PDF UI kit's squiggly-underline tool (the PDF SDK and its UI kit are not served
// by any registry). It holds the colour and opacity; drawing is not rebuilt.
package com.zaltero.uiextensions.annots.textmarkup.squiggly;

import com.zaltero.uiextensions.ToolHandler;

public class SquigglyToolHandler implements ToolHandler {
    private int color = 0xFF00FF00;
    private int opacity = 100;

    @Override
    public String getType() {
        return TH_TYPE_SQUIGGLY;
    }

    /** Colour and opacity (percent, 0..100). */
    public void setPaint(int color, int opacity) {
        this.color = color;
        this.opacity = opacity;
    }

    public int getColor() {
        return color;
    }

    public int getOpacity() {
        return opacity;
    }
}
