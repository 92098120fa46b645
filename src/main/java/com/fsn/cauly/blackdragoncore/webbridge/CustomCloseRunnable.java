/*
 * Posted to the UI thread by useCustomClose(false) to show the view's native close button.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

class CustomCloseRunnable implements Runnable {

	final MraidBridgeController controller;

	CustomCloseRunnable(MraidBridgeController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.view.showCloseButton();
	}

}
