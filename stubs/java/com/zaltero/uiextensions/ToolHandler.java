// Stand-in for the PDF UI kit's tool handler type (the PDF SDK and its UI kit are not served by
// any registry). A tool handler holds the settings of one drawing tool.
package com.zaltero.uiextensions;

public interface ToolHandler {
    String TH_TYPE_INK = "Ink Tool";
    String TH_TYPE_LINE = "Line Tool";
    String TH_TYPE_SQUIGGLY = "Squiggly Tool";

    String getType();
}
