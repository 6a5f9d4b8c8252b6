/*
 * Builds a themed two-button dialog from a title, a message or custom body view, and optional
 * positive and negative buttons. CustomDialogBuilder stores settings through chainable setters,
 * and create() turns them into a CustomDialog. It inflates the custom layout, fills the title,
 * shows or hides each button and chooses between the message and the body view. Button clicks go
 * to standard DialogInterface listeners with the dialog and the matching BUTTON_POSITIVE or
 * BUTTON_NEGATIVE constant. Nothing here dismisses the dialog, so that is left to the listeners.
 */
package com.dorlavio.szjc.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;

/**
 * Dialog subclass that only applies the given theme; its content is set up by
 * CustomDialogBuilder.create().
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }


    public static class CustomDialogBuilder {
        private Context context;
        private String title;
        private String message;
        /**
         * No setter assigns this, so it stays 0, which equals View.VISIBLE, and the title is
         * shown.
         */
        private int titleVisibility;
        private View contentView;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public CustomDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         */
        public CustomDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public CustomDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Used only when no message is set; create() then swaps it in for the default children of
         * the content container.
         */
        public CustomDialogBuilder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * A null label hides the positive button entirely. A label with a null listener leaves the
         * button visible with no handler attached here.
         */
        public CustomDialogBuilder setPositiveButton(String text,
                                                     DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public CustomDialogBuilder setNegativeButton(String text,
                                                     DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Reads the builder fields once, so setter calls made afterwards do not affect a dialog
         * already created.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context, R.style.PepBaseDiaStyle);
            // Inflated without a parent. The title below is set even when null, which leaves the
            // title text empty.
            View layout = inflater.inflate(R.layout.dia_custom_pep, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));


            ((TextView) layout.findViewById(R.id.title))
                    .setText(title);
            ((TextView) layout.findViewById(R.id.title)).setVisibility(titleVisibility);
            // set the confirm button
            if (positiveText != null) {
                // if we have positive Text
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveText);
                // if we have Click event on positive Text
                if (positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NBSActionInstrumentation.onClickEventEnter(v, this);
                                    // Hands over the dialog itself as the DialogInterface together
                                    // with BUTTON_POSITIVE, so one listener can serve both buttons
                                    // and close the dialog.
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                }
            } else {
                // if we doesn't Positive Text, just hide the button
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }

            // set the cancel button
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NBSActionInstrumentation.onClickEventEnter(v, this);
                                    // Mirrors the positive handler, but with BUTTON_NEGATIVE.
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                }
            } else {
                // if we doesn't Negative Text, just hide the button
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }
            // When both a message and a body view are set, the message wins and the body view is
            // ignored. When neither is set, the layout's default content remains.
            if (message != null) {
                // if we have message to show
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (contentView != null) {
                // if no message set add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Makes the inflated layout the dialog's content, replacing the view added by
            // addContentView above.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
