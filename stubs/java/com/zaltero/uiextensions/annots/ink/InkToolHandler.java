// Stand-in for the PDF UI kit's ink (free-hand pen) tool (the PDF SDK and its UI kit are not served
// by any registry). It holds the pen settings; drawing is not rebuilt.
package com.zaltero.uiextensions.annots.ink;

import com.zaltero.uiextensions.ToolHandler;

public class InkToolHandler implements ToolHandler {
    private int color = 0xFFFF0000;
    private int opacity = 100;
    private float thickness = 5;

    @Override
    public String getType() {
        return TH_TYPE_INK;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** Opacity in percent, 0..100. */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    public float getThickness() {
        return thickness;
    }
}
