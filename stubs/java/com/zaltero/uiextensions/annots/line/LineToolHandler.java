// Stand-in for the PDF UI kit's straight-line tool (the PDF SDK and its UI kit are not served by
// any registry). It holds the line settings; drawing is not rebuilt.
package com.zaltero.uiextensions.annots.line;

import com.zaltero.uiextensions.ToolHandler;

public class LineToolHandler implements ToolHandler {
    private int color = 0xFFFF0000;
    private float thickness = 5;

    @Override
    public String getType() {
        return TH_TYPE_LINE;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    public float getThickness() {
        return thickness;
    }
}
