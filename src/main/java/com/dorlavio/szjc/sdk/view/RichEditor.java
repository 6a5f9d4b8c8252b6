/*
 * Turns a note's HTML into plain editable text in setHtml and back in getHtml, dropping any
 * formatting. A text watcher sends the HTML form to the listener after every edit.
 */
package com.dorlavio.szjc.sdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

/**
 * The note editor: it shows a note's HTML as text and gives the edited text back as HTML (lines
 * joined with &lt;br&gt;, special characters escaped); the listener hears the HTML on every change.
 */
public class RichEditor extends EditText {

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    private OnTextChangeListener listener;

    public RichEditor(Context context) {
        this(context, null);
    }

    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.TOP | Gravity.START);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setHtml's setText also passes through here, so loading a note notifies the
                // listener too.
                if (listener != null) {
                    listener.onTextChange(getHtml());
                }
            }
        });
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.listener = listener;
    }

    public void setHtml(String html) {
        // Trailing newlines from Html.fromHtml are trimmed, so a note does not gain blank lines on
        // each round trip. Null or empty HTML gives an empty editor.
        setText(TextUtils.isEmpty(html) ? "" : Html.fromHtml(html).toString().replaceAll("\\n+$", ""));
        // Puts the cursor at the end of the loaded text.
        setSelection(getText().length());
    }

    public String getHtml() {
        // Escaping comes first so the inserted br tags stay intact: "a<b" and "c" on two lines
        // give "a&lt;b<br>c".
        return TextUtils.htmlEncode(getText().toString()).replace("\n", "<br>");
    }
}
