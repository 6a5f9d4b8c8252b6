/*
 * Builds a themed dialog that asks the user for a line of text. ActivationDialogBuilder collects
 * the message and button settings, then create() inflates the activation layout, wires the buttons
 * and returns an ActivationDialog. The positive button hands the edit field's current text to an
 * InputListener, and the negative button reports to a standard DialogInterface listener. Neither
 * click handler dismisses the dialog, so callers close it themselves. create() reads the fields
 * only once, so it must be called after the setters.
 */
package com.dorlavio.szjc.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;

/**
 * Plain Dialog subclass whose only addition is taking a theme resource; all of its content comes
 * from the builder.
 */
public class ActivationDialog extends Dialog {

    public ActivationDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Holds settings until create(). Each setter returns the builder so calls can be chained, and
     * a setting left null hides or skips the matching part of the layout.
     */
    public static class ActivationDialogBuilder {
        private Context context;
        private String message;
        private String title;
        private int titleVisibility;
        private View contentView;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Receives the edit field's text when the positive button is clicked.
         */
        private InputListener inputListener;

        public ActivationDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         */
        public ActivationDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Stores both the label and the input callback. The label alone decides whether the
         * positive button shows; the listener decides only whether a click does anything.
         */
        public ActivationDialogBuilder setPositiveButton(String text, InputListener listener) {
            this.positiveText = text;
            this.inputListener = listener;
            return this;
        }

        /**
         * A negative label with a null listener leaves a visible button that this builder gives no
         * click handler.
         */
        public ActivationDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public ActivationDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final ActivationDialog dialog = new ActivationDialog(context, R.style.PepBaseDiaStyle);
            View layout = inflater.inflate(R.layout.dia_activation_pep, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Looked up once and captured by the positive click handler, so each click reads
            // whatever text the field holds at that moment.
            final EditText editText = (EditText) layout.findViewById(R.id.edit_text);
            if (title != null) {
                ((TextView) layout.findViewById(R.id.title))
                        .setText(title);
                ((TextView) layout.findViewById(R.id.title)).setVisibility(titleVisibility);
            }
            if (positiveText != null) {
                // if we have positive Text
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveText);
                // if we have Click event on positive Text
                if (inputListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NBSActionInstrumentation.onClickEventEnter(v, this);
                                    // Passes the text as typed, which may be empty. The dialog
                                    // stays open, so the listener decides whether to dismiss it.
                                    inputListener.onInput(editText.getText().toString());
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
                                    // The dialog itself is passed as the DialogInterface, so the
                                    // listener can dismiss or cancel it.
                                    negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                }
            } else {
                // if we doesn't Negative Text, just hide the button
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }
            // A message takes precedence. contentView is used only when no message was set, and
            // then it replaces every child of the content container.
            if (message != null) {
                // if we have message to show
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (contentView != null) {
                // if no message set add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Sets the same inflated layout as the dialog's content, replacing the view that
            // addContentView attached earlier.
            dialog.setContentView(layout);
            return dialog;
        }
    }

    public interface InputListener {
        void onInput(String content);
    }
}
