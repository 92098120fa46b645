/*
 * OK-button handler for the save-failure alert built by SaveDialogListener; clicking it just
 * cancels that alert.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

	final SaveDialogListener parent;

	DismissDialogListener(SaveDialogListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
