/*
 * Keeps the update dialog's button label. All four setters and both getters share the one field,
 * so the last value set wins.
 */
package com.velvalix.frame.guide.dialog;

import android.content.Context;

/**
 * Texts of the update dialog SplashModel shows. The update button's label has four setter names
 * (setButtonText, setConfirmText, setUpdateButtonText, setUpdateText).
 */
public class UpdateDialogConfig {

    /**
     * The default label, meaning "update now"; the field is package-private, so code in the same
     * package can set it directly.
     */
    String buttonText = "立即更新";

    public UpdateDialogConfig(Context context) {
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String text) {
        buttonText = text;
    }

    public void setConfirmText(String text) {
        buttonText = text;
    }

    public void setUpdateButtonText(String text) {
        buttonText = text;
    }

    public String getUpdateText() {
        return buttonText;
    }

    public void setUpdateText(String text) {
        buttonText = text;
    }
}
