/*
 * Confirmation dialog container. prepare() builds an alert whose title and message come from the
 * element text, and show() displays it. The positive button passes the overlay's current position
 * to the controller's click handler, while the negative button and the back key pass it to the
 * close handler; errors in any of them go to ErrorReporter. It offers no container view and has
 * nothing to release.
 */
package com.elvovia.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

final class InstallConfirmDialog implements AdContainer {
    @Nullable private Dialog dialog;
    private final Context context;
    final AdOverlayView overlay;
    final AdController controller;
    private final AdResponse.Element.ElementText info;

    InstallConfirmDialog(final Context context, final AdOverlayView overlay, final AdController controller, final AdResponse.Element.ElementText info) {
        this.context = context;
        this.overlay = overlay;
        this.controller = controller;
        this.info = info;
    }

    @Override
    public final void show() {
        // Does nothing until prepare() has built the dialog, so calling show() first has no visible
        // effect.
        if (this.dialog == null) {
            return;
        }

        this.dialog.show();
    }

    // Builds the confirmation dialog; show() displays it.
    @Override
    public final void prepare() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.info.text);
        TextView textView = new TextView(this.context);
        textView.setText(this.info.label);
        builder.setView(textView);
        // The positive label is info.color and the negative label is info.font as they stand, each
        // with a fixed default when null.
        builder.setPositiveButton(this.info.color != null ? this.info.color : "Install", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                try {
                    InstallConfirmDialog.this.controller.handleClick(InstallConfirmDialog.this.overlay.getPosition());
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }

            }
        });
        builder.setNegativeButton(this.info.font != null ? this.info.font : "Cancell", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                try {
                    InstallConfirmDialog.this.controller.handleClose(InstallConfirmDialog.this.overlay.getPosition());
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }

            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // back key
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The back key dismisses the dialog before calling the close handler and
                    // returns true to consume the key. If either call throws, the error is
                    // reported and false is returned; every other key also returns false.
                    try {
                        dialogInterface.dismiss();
                        InstallConfirmDialog.this.controller.handleClose(InstallConfirmDialog.this.overlay.getPosition());
                        return true;
                    } catch (Throwable e) {
                        ErrorReporter.reportError(e);
                    }
                }

                return false;
            }
        });
        this.dialog = builder.create();
        // Touches outside the dialog do not dismiss it, so an outside tap cannot close it without
        // the controller hearing of it.
        this.dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public final void release() {
    }

    @Override
    public final FrameLayout getContainerView() {
        // Returns null because the dialog has its own window and no frame layout.
        return null;
    }
}
