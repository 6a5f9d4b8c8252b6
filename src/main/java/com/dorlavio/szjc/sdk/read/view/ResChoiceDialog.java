/*
 * A dialog showing two images, where a tap on either reports one boolean to ResChoiceListener:
 * true for jczy_img and false for jc_img. initViews picks the images' drawables according to
 * ThemeUtils.isChildTheme, and bindClickListeners then wires the taps. The dialog never dismisses
 * itself, so the listener decides what follows a choice.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.util.ThemeUtils;

public class ResChoiceDialog extends Dialog {
    private ResChoiceListener listener;
    private ImageView jczyImage;
    private ImageView jcImage;

    public ResChoiceDialog(@NonNull Context context, @NonNull ResChoiceListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_chose_res);
        // initViews has to run first, because the click binding uses the image fields it assigns.
        initViews();
        bindClickListeners();
    }

    private void bindClickListeners() {
        jcImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Even though the constructor parameter is marked NonNull, each handler still
                // checks for null before making the callback.
                if(listener != null) {
                    listener.onChoose(false);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        jczyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if(listener != null) {
                    listener.onChoose(true);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initViews() {
        jczyImage = findViewById(R.id.jczy_img);
        jcImage = findViewById(R.id.jc_img);
        // Under the child theme both images use their _primary drawables; otherwise the plain jc
        // and jczy drawables are used.
        if (ThemeUtils.isChildTheme()) {
            jcImage.setImageResource(R.drawable.jc_primary);
            jczyImage.setImageResource(R.drawable.jczy_primary);
        }else {
            jcImage.setImageResource(R.drawable.jc);
            jczyImage.setImageResource(R.drawable.jczy);
        }

    }

    public interface ResChoiceListener {
        /**
         * 回调资源选择
         * @param jczy true: 点击了jczy_img，false: 点击了jc_img
         */
        void onChoose(boolean jczy);
    }

}
