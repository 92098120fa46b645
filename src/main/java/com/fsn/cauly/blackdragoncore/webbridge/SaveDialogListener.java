/*
 * Yes-button handler for the save-picture dialog. It calls saveImage with the stored url, and on
 * IOException shows a "File Saving Failed." alert whose OK button is a DismissDialogListener.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;

class SaveDialogListener implements DialogInterface.OnClickListener {

	final MraidBridgeController controller;
	final String url;

	SaveDialogListener(MraidBridgeController controller, String url) {
		this.controller = controller;
		this.url = url;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			controller.saveImage(url);
		} catch (IOException e) {

			AlertDialog failDialog = new AlertDialog.Builder(controller.context).setMessage("File Saving Failed.").setPositiveButton("OK", new DismissDialogListener(this)).create();
			failDialog.show();
		}
	}

}
