// Stand-in for the PDF UI kit's toolbar item tags (the PDF SDK and its UI kit are not served by any
// registry).
package com.zaltero.uiextensions.controls.toolbar;

public class ToolbarItemConfig {
    public static final int ITEM_TOPBAR_READINGMARK_TAG = 102;
    public static final int ITEM_TOPBAR_SEARCH_TAG = 103;
    public static final int ITEM_TOPBAR_MORE_TAG = 104;
}
