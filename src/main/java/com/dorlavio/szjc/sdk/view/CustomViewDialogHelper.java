/*
 * Shows a CustomDialog whose body is a view inflated from a layout the caller supplies, and routes
 * its button clicks to a ButtonListener along with that view. The constructor inflates the body
 * once, and show3() builds and shows the dialog. The positive button closes the dialog only when
 * there is no listener or onPositiveClick returns true. The negative button always closes it after
 * notifying the listener.
 */
package com.dorlavio.szjc.sdk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class CustomViewDialogHelper {
    private Context context;
    private int layoutId;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private ButtonListener listener;
    private View contentView;

    public CustomViewDialogHelper setListener(ButtonListener listener) {
        this.listener = listener;
        return this;
    }

    public CustomViewDialogHelper(Context ctx, int contentViewId, String title, String textYes, String textNo) {
        this.context = ctx;
        this.layoutId = contentViewId;
        this.title = title;
        this.positiveText = textYes;
        this.negativeText = textNo;
        // Inflated without a parent at construction, so the same view instance is passed to every
        // listener call and reused by each show3().
        contentView = View.inflate(context, layoutId, null);
    }

    public void show3() {
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context);

        builder.setTitle(title);
        // A message replaces the inflated body; the body is added only when message is null.
        if (message != null) {
            builder.setMessage(message);
        } else {
            builder.setContentView(contentView);
        }
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        int which) {
                        if (listener != null) {
                            // Returning false keeps the dialog open, for example so the user can
                            // correct input read from contentView.
                            if(listener.onPositiveClick(contentView, dialog, which)){
                                dialog.dismiss();
                            }
                        }else{
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(negativeText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                int which) {
                                if (listener != null) {
                                    listener.onNegativeClick(contentView,dialog, which);
                                }
                                // Dismissal happens whatever the listener does, so onNegativeClick
                                // cannot keep the dialog open.
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    public interface ButtonListener {
        /**
         * @return true to dismiss the dialog
         */
        boolean onPositiveClick(View contentView, DialogInterface dialog, int which);
        void onNegativeClick(View contentView, DialogInterface dialog, int which);
    }
}
