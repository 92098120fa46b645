/*
 * Click handler for the save-picture dialog's No button. It only cancels the dialog it is attached
 * to.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	final MraidBridgeController controller;

	CancelDialogListener(MraidBridgeController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
