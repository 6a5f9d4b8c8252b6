/*
 * Shows a modal note editor built on a rich-text HTML editor; on confirm it either creates a new
 * note resource and posts it on the default EventBus, or overwrites an existing note file and
 * updates the modify time of that file's resource record. showNoteEditor inflates the layout,
 * fills the view fields, wires both buttons and the text-change listener, and then shows the
 * dialog. The OK button starts disabled and is enabled only once the content is non-blank and
 * differs from the starting HTML. bookId and pageNumber from the two-argument constructor are used
 * only when a new resource is created, so with the no-argument constructor they stay null and 0.
 * Both buttons switch SessionManager auto refresh off before acting.
 */
package com.dorlavio.szjc.sdk.read.handler;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zaltero.uiextensions.utils.AppDisplay;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.event.ResourceWrapper;
import com.dorlavio.szjc.sdk.read.utils.DateUtils;
import com.dorlavio.szjc.sdk.read.utils.NoteManager;
import com.dorlavio.szjc.sdk.util.CommonUtils;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.view.RichEditor;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class NoteEditDialog {
    private TextView titleView;
    private Button cancelButton;
    private Button okButton;
    private RichEditor editor;

    /**
     * Optional callback that runs only after Cancel dismisses the dialog; the OK path never calls
     * it.
     */
    private CancelListener listener;
    private String bookId;
    private int pageNumber;

    public interface CancelListener {
        void onCancel();
    }

    public void setListener(CancelListener listener) {
        this.listener = listener;
    }

    public NoteEditDialog() {

    }

    public NoteEditDialog(String bookId, int pageNumber) {
        this.bookId = bookId;
        this.pageNumber = pageNumber;
    }

    /**
     * With no fileName, OK always takes the create-new-resource branch, so this opens the editor
     * for a brand-new note seeded with text.
     */
    public void showNoteEditorWithText(Context context, String text) {
        showNoteEditor(context, text, null, null);
    }

    /**
     * initialText seeds the editor and is the baseline for change detection. If fileName names an
     * existing file, OK overwrites that file instead of creating a resource, and resourceId, when
     * also given, picks the database record whose modify time is refreshed. Each call builds a new
     * view tree and dialog and reassigns the view fields, so those fields always refer to the most
     * recently shown dialog.
     */
    public void showNoteEditor(Context context, final String initialText, final String fileName, final String resourceId) {
        View rootView = View.inflate(context, R.layout.dia_note_edit, null);
        titleView = rootView.findViewById(R.id.rd_note_dialog_edit_title);
        editor = rootView.findViewById(R.id.rd_note_dialog_edit);
        editor.setBackgroundColor(Color.parseColor("#FDFAD8"));
        cancelButton = rootView
                .findViewById(R.id.rd_note_dialog_edit_cancel);
        okButton = rootView
                .findViewById(R.id.rd_note_dialog_edit_ok);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final Dialog dialog = new Dialog(context, R.style.rv_dialog_style);
        AppDisplay appDisplay = AppDisplay.getInstance(context);
        // The dialog width comes from AppDisplay's text-edit dialog width and the height wraps the
        // content, so the layout params set on rootView above do not size the window.
        dialog.setContentView(rootView, new ViewGroup.LayoutParams(appDisplay.getUITextEditDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        final Window dialogWindow = dialog.getWindow();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogWindow.setBackgroundDrawableResource(R.drawable.dlg_title_bg_4circle_corner_white);
        String pdfTitle = context.getResources().getString(R.string.pep_note);
        titleView.setText(pdfTitle);
        // A null or empty initialText becomes "", so setHtml never receives null.
        String content = "";
        if (!TextUtils.isEmpty(initialText)) {
            content = initialText;
        }

        String init = content;
        editor.setHtml(init);
        // Reopening a note without typing keeps OK disabled, because the listener enables it only
        // after a change event whose text differs from initialText.
        okButton.setEnabled(false);
        editor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                try {
                    // Non-breaking spaces are stripped and the rest trimmed, so a note of only
                    // blanks counts as empty. For example, "&nbsp;&nbsp; " becomes "" and OK stays
                    // disabled. The unchanged check compares the raw text with initialText.
                    String temp = text.replace("&nbsp;", "").trim();
                    if (!TextUtils.isEmpty(temp) && !text.equals(initialText)) {
                        okButton.setEnabled(true);
                        okButton.setTextColor(CommonUtils.getColorRes(R.color.dlg_bt_text_selector));
                    } else {
                        okButton.setEnabled(false);
                        okButton.setTextColor(CommonUtils.getColorRes(R.color.pep_light_gray));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the check throws, OK is forced to disabled rather than keeping its
                    // previous state.
                    okButton.setEnabled(false);
                    okButton.setTextColor(CommonUtils.getColorRes(R.color.pep_light_gray));
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Auto refresh is turned off first, and the listener runs only after the dismiss.
                SessionManager.getInstance().setAutoRefresh(false);
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // 确定button
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                SessionManager.getInstance().setAutoRefresh(false);

                try {
                    String newHtml = editor.getHtml();
                    // The HTML is compared with the raw initialText, so unchanged content writes
                    // nothing and falls through to the dismiss below.
                    if (newHtml.equals(initialText)) {
                    } else {
                        // A null fileName or a file that no longer exists on disk falls back to
                        // creating a new resource, so a note whose file was deleted is saved as a
                        // new note.
                        if (fileName == null || !new File(fileName).exists()) {
                            ResourceBean finalNoteResource = NoteManager.getInstance().createNoteResource(editor.getHtml(), bookId, pageNumber);
                            // The new resource is not stored here; it is handed to subscribers
                            // through the event.
                            EventBus.getDefault().post(new ResourceWrapper(finalNoteResource));
                        } else {
                            NoteManager.getInstance().saveNoteContent(editor.getHtml(), fileName);
                            // The file content is written in every case on this branch, but the
                            // database record is updated only when resourceId is given and the
                            // lookup finds it.
                            if (resourceId != null) {
                                ResourceBean source = BookDatabase.getInstance().getResourceById(resourceId);
                                if (source != null) {
                                    source.setS_modify_time(DateUtils.formatTime(System.currentTimeMillis()));
                                    BookDatabase.getInstance().upsertResource(source);
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Keep the dialog open so the edited note is not lost.
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                // Reached only when nothing threw, so the dialog closes after a successful save or
                // when the content is unchanged.
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        dialog.show();
    }


}
