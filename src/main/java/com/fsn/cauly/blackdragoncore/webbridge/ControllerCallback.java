/*
 * Recognizer callback created by initializeBridge, holding the controller that created it.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

class ControllerCallback implements RecognizerCallback {

	final MraidBridgeController controller;

	ControllerCallback(MraidBridgeController controller) {
		this.controller = controller;
	}


}
