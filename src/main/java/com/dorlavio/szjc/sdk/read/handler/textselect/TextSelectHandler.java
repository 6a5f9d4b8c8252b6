/*
 * Long-pressing an annotation that does not belong to the document itself selects it and shows a
 * one-item dialog. Choosing that item calls delete, which removes the annotation from the page
 * view and posts a HotArea of kind 3 carrying its PDF-space rect and content. Document
 * annotations, presses with no annotation and presses while the activity is finishing are left
 * unhandled.
 */
package com.dorlavio.szjc.sdk.read.handler.textselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.dorlavio.szjc.sdk.event.HotArea;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.zaltero.sdk.pdf.annots.Annot;

import org.greenrobot.eventbus.EventBus;

/**
 * Selection on the page: a long press on a resource annotation the user placed selects it (it can then be
 * dragged) and offers to delete it; deleting removes it from the page and posts HotArea 3.
 */
public class TextSelectHandler implements PdfPageView.PageHandler {
    private final Activity activity;

    public TextSelectHandler(Activity activity, ViewGroup container) {
        this.activity = activity;
    }

    @Override
    public boolean onLongPress(final PdfPageView view, int pageIndex, PointF point, final Annot hit) {
        if (hit == null || view.isDocumentAnnot(hit) || activity.isFinishing()) {
            return false;
        }
        view.setSelectedAnnot(hit);
        // The list has a single item at index 0, so any click on it deletes. view and hit are
        // final so the listener can use them.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(new String[]{"删除资源"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        delete(view, hit);
                    }
                })
                .create();
        view.showDialog(dialog);
        return true;
    }

    /** Removes the annotation from the page and posts its deletion (HotArea 3). */
    public void delete(PdfPageView view, Annot annot) {
        // Rect and content are read before removeAnnot, because the event needs them and the
        // annotation is off the page afterwards.
        RectF rect = view.getAnnotRect(annot);
        String content = view.getAnnotData(annot).getContent();
        view.removeAnnot(annot);
        EventBus.getDefault().post(new HotArea(rect, content, 3));
    }
}
