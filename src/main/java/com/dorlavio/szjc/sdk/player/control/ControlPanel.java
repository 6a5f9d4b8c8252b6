/*
 * Holds up to three bar views given by bind and sets them all visible or gone at once; null bars
 * are skipped, and before bind show and hide do nothing.
 */
package com.dorlavio.szjc.sdk.player.control;

import android.view.View;
import android.view.ViewGroup;

/**
 * Shows and hides a player's bars together.
 */
public class ControlPanel {
    private ViewGroup[] bars = new ViewGroup[0];

    public void bind(ViewGroup topBar, ViewGroup bottomBar, ViewGroup controlBar) {
        bars = new ViewGroup[]{topBar, bottomBar, controlBar};
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void setVisibility(int visibility) {
        for (ViewGroup bar : bars) {
            if (bar != null) {
                bar.setVisibility(visibility);
            }
        }
    }
}
