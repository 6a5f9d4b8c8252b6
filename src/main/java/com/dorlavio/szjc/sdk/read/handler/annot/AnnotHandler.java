/*
 * Turns a tap into a note request. Only when the note tool is current, the "Note Module" is
 * enabled and the activity is not finishing does it post a PointIndex on the default EventBus,
 * carrying a copy of the tap point and the page index.
 */
package com.dorlavio.szjc.sdk.read.handler.annot;

import android.app.Activity;
import android.graphics.PointF;
import android.view.ViewGroup;

import com.dorlavio.szjc.sdk.event.PointIndex;
import com.velvalix.frame.pdf.type.ToolType;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.zaltero.sdk.pdf.annots.Annot;

import org.greenrobot.eventbus.EventBus;

/**
 * The note tool: with the Note Module on and the note tool chosen, a tap on a page asks the
 * reading screen for a note there (PointIndex with the display point and the page).
 */
public class AnnotHandler implements PdfPageView.PageHandler {
    private final Activity activity;

    public AnnotHandler(Activity activity, ViewGroup container) {
        this.activity = activity;
    }

    @Override
    public boolean onTap(PdfPageView view, int pageIndex, PointF point, Annot hit) {
        // If any of these conditions fails, the method returns false, so this handler leaves the
        // tap unhandled.
        if (view.getCurrentTool() != ToolType.Note || !view.isModuleEnabled("Note Module") || activity.isFinishing()) {
            return false;
        }
        // A negative page index still consumes the tap but posts nothing.
        if (pageIndex >= 0) {
            EventBus.getDefault().post(new PointIndex(new PointF(point.x, point.y), pageIndex));
        }
        return true;
    }
}
