/*
 * Handles the page's resource annotations through three callbacks. A tap on an annotation selects
 * it and hands it to ResourceOpener. A move posts a HotArea of kind 2 with the new PDF-space
 * bounds and the annotation's content. Visibility is decided per content string. The hiding rule
 * reads the static flags in ScreenState, so changing those flags changes what isAnnotVisible
 * answers on its next call.
 */
package com.dorlavio.szjc.sdk.read.handler.screen;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dorlavio.szjc.sdk.bean.PepContent;
import com.dorlavio.szjc.sdk.event.HotArea;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.zaltero.sdk.pdf.annots.Annot;

import org.greenrobot.eventbus.EventBus;

/**
 * The resource annotations (screen annotations) on the page: a tap opens the resource
 * (EditResEvent), a move is reported as HotArea 2 with the new bounds, and while ScreenState
 * hides the self-built resources (notes, restype 6) they are neither drawn nor tapped.
 */
public class ScreenHandler implements PdfPageView.PageHandler {
    private final Activity activity;

    public ScreenHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTap(PdfPageView view, int pageIndex, PointF point, Annot hit) {
        // Without an annotation under the tap there is nothing to open, so the tap is left
        // unhandled.
        if (hit == null || activity.isFinishing()) {
            return false;
        }
        view.setSelectedAnnot(hit);
        ResourceOpener.postEditResEvent(hit, view);
        return true;
    }

    @Override
    public void onAnnotMoved(PdfPageView view, Annot annot, RectF pdfRect) {
        // The event gets a copy of pdfRect, so later changes to the caller's rect do not reach it.
        EventBus.getDefault().post(new HotArea(new RectF(pdfRect), view.getAnnotData(annot).getContent(), 2));
    }

    @Override
    public boolean isAnnotVisible(PdfPageView view, String content) {
        if (!ScreenState.hideSelfBuilt()) {
            return true;
        }
        // Content that is not valid JSON, or that parses to null, keeps the annotation visible;
        // only a parsed restype of 6 hides it.
        try {
            PepContent pepContent = GsonHelper.getInstance().fromJson(content, PepContent.class);
            return pepContent == null || pepContent.getRestype() != 6;
        } catch (Exception e) {
            return true;
        }
    }
}
