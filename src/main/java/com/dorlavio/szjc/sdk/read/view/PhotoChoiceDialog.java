/*
 * A dialog with three choices (take a photo, pick from the album, cancel), each passed to an
 * optional PhotoChoiceListener given in the constructor. Views are looked up and wired only in
 * onCreate, after the layout is set, so the fields stay null until the dialog is first created.
 * None of the handlers dismisses the dialog, so closing it is left to the listener or the caller.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;

public class PhotoChoiceDialog extends Dialog {
    private PhotoChoiceListener listener;
    private TextView takePhotoView;
    private TextView albumView;
    private TextView cancelView;

    public PhotoChoiceDialog(@NonNull Context context ,PhotoChoiceListener listener) {
        super(context);
        this.listener = listener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_photo_pep);
        // A tap outside the dialog does not close it; the user has to choose one of the three
        // options or use another way to close it.
        setCanceledOnTouchOutside(false);
        // The order matters: initViews fills the fields that bindClickListeners dereferences, and
        // both depend on the layout set on the line above.
        initViews();
        bindClickListeners();
    }

    private void bindClickListeners() {
        takePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The listener may be null; the tap is then recorded by instrumentation but
                // nothing else happens.
                if(listener != null) {
                    listener.onTakePhoto();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if(listener != null) {
                    listener.onAlbum();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if(listener != null) {
                    listener.onCancel();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initViews() {
        takePhotoView = findViewById(R.id.tv_take_photo);
        albumView = findViewById(R.id.tv_album);
        cancelView = findViewById(R.id.tv_cancle);
    }

    public interface PhotoChoiceListener {
        void onTakePhoto();
        void onAlbum();
        void onCancel();
    }
}
