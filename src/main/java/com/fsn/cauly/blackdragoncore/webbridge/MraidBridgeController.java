/*
 * Connects the JavaScript running in an ad's web view to native actions. On first construction it
 * reads three scripts out of the app package. initializeBridge injects those scripts and exposes
 * this object to JavaScript. Calls from the page are mostly turned into numbered messages posted
 * to the view's handler. Native confirm methods report state back through fireStateChangeEvent,
 * and activate and deactivate switch those state events on or off. An optional Recognizer and the
 * shared AdConfig paused flag are driven by further page calls.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.fsn.cauly.common.AdConfig;
import com.fsn.cauly.common.AdInfo;
import com.fsn.cauly.common.PackageUtil;
import com.fsn.cauly.blackdragoncore.contents.ExternalPlayer;
import com.fsn.cauly.blackdragoncore.controls.BDMRAView;
import com.fsn.cauly.blackdragoncore.controls.BDMRAView.Dimension;
import com.fsn.cauly.blackdragoncore.controls.BDMRAView.ExpandProperties;
import com.fsn.cauly.blackdragoncore.controls.BDMRAView.OrientationProperties;
import com.fsn.cauly.blackdragoncore.controls.BDMRAView.ResizeProperties;
import com.fsn.cauly.blackdragoncore.controls.ViewState;
import com.fsn.cauly.blackdragoncore.controls.EventType;
import com.fsn.cauly.blackdragoncore.utils.DisplayUtils;
import com.fsn.cauly.blackdragoncore.utils.LogLevel;
import com.fsn.cauly.blackdragoncore.utils.Logger;
import com.fsn.cauly.blackdragoncore.utils.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidBridgeController extends BridgeController {
	/**
	 * Shared by all instances and set only when all three scripts are read successfully. If any is
	 * missing, the next construction retries the read.
	 */
	private static boolean assetsLoaded = false;

	/**
	 * Held statically and injected by initializeBridge. If loading failed, these stay null.
	 */
	private static String bridgeScript;
	private static String mraidViewScript;
	private static String caulyViewScript;
	/**
	 * Set only by the AdConfig constructor. initializeView, pause, resume and the recognizer
	 * methods all read it.
	 */
	AdConfig adConfig;
	AdInfo adData;
	/**
	 * Gates every state change event. It starts true and is toggled by activate and deactivate
	 * with the event name stateChange.
	 */
	private boolean stateChangeEnabled = true;
	Recognizer recognizer = null;
	private boolean paused = false;

	public MraidBridgeController(BDMRAView view, AdConfig config) {
		// this(...) runs the asset-loading constructor first, so adConfig is assigned after the
		// scripts have been read.
		this(view, config.context);
		adConfig = config;
	}

	public MraidBridgeController(BDMRAView view, Context context) {
		super(view, context);

		ZipFile zf = null;

		if (!MraidBridgeController.assetsLoaded) {
			// The package path is the app's archive file, so the scripts are read as zip entries
			// under assets/js.
			String packagePath = PackageUtil.getPackagePath(context);

			try {
				zf = new ZipFile(packagePath);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// When the archive cannot be opened, the failure is only printed, and assetsLoaded
			// stays false.
			if (zf != null) {
				MraidBridgeController.bridgeScript = ZipUtil.readEntryAsString(zf, "assets/js/mraidview_bridge.js");
				MraidBridgeController.mraidViewScript = ZipUtil.readEntryAsString(zf, "assets/js/mraidview.js");
				MraidBridgeController.caulyViewScript = ZipUtil.readEntryAsString(zf, "assets/js/caulyview.js");
				if (MraidBridgeController.bridgeScript != null && MraidBridgeController.mraidViewScript != null && MraidBridgeController.caulyViewScript != null)
					MraidBridgeController.assetsLoaded = true;

				try {
					zf.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void fireStateChangeEvent(String state) {
		fireStateChangeEvent(state, null);
	}

	/**
	 * stateProperties is inserted verbatim after the state, so it must consist of valid
	 * object-literal members. For example, "size: { width: 320, height: 50}" yields
	 * fireChangeEvent({ state: 'resized', size: { width: 320, height: 50} }).
	 */
	public void fireStateChangeEvent(String state, String stateProperties) {
		if (!stateChangeEnabled)
			return;

		if (state == null)
			return;

		if (stateProperties == null) {
			// State events are injected directly, whereas error and initial-size events go through
			// sendScript and the handler.
			view.injectJavaScript("window.mraidview.fireChangeEvent({ state: '" + state + "' });");
		} else {
			view.injectJavaScript("window.mraidview.fireChangeEvent({ state: '" + state + "', " + stateProperties + " });");
		}
	}

	public void fireErrorEvent(String action, String message) {
		String errorJS = "window.mraidview.fireErrorEvent('" + action + "', '" + message + "');";
		sendScript(errorJS);
	}

	public void initializeBridge(boolean useRecognizer) {
		if (view == null)
			return;

		// The same object is registered under both ORMMABridge and CaulyBridge, so every
		// @JavascriptInterface method is reachable under either name.
		view.addJavascriptInterface(this, "ORMMABridge");
		view.injectJavaScript(MraidBridgeController.bridgeScript);
		view.injectJavaScript(MraidBridgeController.mraidViewScript);
		view.addJavascriptInterface(this, "CaulyBridge");
		view.injectJavaScript(MraidBridgeController.caulyViewScript);

		// Without the recognizer flag, recognizer stays null. The recognizer methods then do
		// nothing, and open sends empty extras.
		if (useRecognizer)
			recognizer = new Recognizer(context, view, new ControllerCallback(this));
	}

	/**
	 * Posts the script as message 100 with the key script, so injection happens when the view's
	 * handler processes it rather than on the calling thread.
	 */
	private void sendScript(String script) {
		Message msg = view.handler.obtainMessage(100);
		Bundle bundle = new Bundle();
		bundle.putString("script", script);
		msg.setData(bundle);
		view.handler.sendMessage(msg);
	}

	/**
	 * Returns false before sending anything if the default placement fails isPositionValid.
	 */
	public boolean initializeView(AdInfo adInfo) {
		adData = adInfo;

		Dimension max = view.getDimension(ViewState.MAX_SIZE);
		Dimension screen = view.getDimension(ViewState.MAX_SCREEN);
		Dimension defaultValue = view.getDimension(ViewState.DEFAULT);

		if (!isPositionValid(defaultValue, screen, adInfo)) {
			return false;
		}

		// The first event carries version 2, the sizes, the default position, orientation,
		// placement and the supports list. confirmScreenChange later resends the same geometry
		// without version, placement or supports.
		String js = "window.mraidview.fireChangeEvent({ version: 2 , size: { width: " + defaultValue.width + ", height: " + defaultValue.height + " } , maxSize: { width: " + max.width + ", height: " + max.height + " } , screenSize: { width: " + screen.width + ", height: " + screen.height + " } , defaultPosition: { x:"
				+ defaultValue.x + ", y: " + defaultValue.y + ", width: " + defaultValue.width + ", height: " + defaultValue.height + " },isViewable: true, orientation: " + getDisplayOrientation() + ",placement: '" + view.getContainerType() + "' ," + getSupportsString() + " });";
		sendScript(js);

		if (adInfo.recognizeInfo != null) {
            sendScript("window.cauly.saveRecognizeInfo('" + adInfo.recognizeInfo + "');");
		}

		// Uses the screen's shorter side, so the value is the same in both orientations. For a
		// 1080x1920 screen, minSize is 1080, which pxToDp then converts to dp.
		Point pt = DisplayUtils.getScreenSize(adConfig.context);
		int minSize = (pt.x > pt.y) ? pt.y : pt.x;
		int widthdp = (int) DisplayUtils.pxToDp(context, minSize);
		view.injectJavaScript("window.caulyview.setNoDPIScreenWidth(" + widthdp + ");");

		return true;
	}

	/**
	 * Produces "supports: [ 'tel' ]", or "supports: [ 'tel', 'inlineVideo' ]" when the view is
	 * hardware accelerated.
	 */
	private String getSupportsString() {
		StringBuilder sb = new StringBuilder();
		sb.append("supports: [ 'tel'");

		if (isHardwareAccelerated()) {
			sb.append(", 'inlineVideo'");
		}
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * Above Honeycomb, the flag is read from View.isHardwareAccelerated by reflection, and any
	 * lookup or invocation failure reports false. On older releases the method reports true.
	 */
	private boolean isHardwareAccelerated() {
		boolean isHWAccelerated = false;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			try {
				Method method = View.class.getMethod("isHardwareAccelerated");
				isHWAccelerated = (Boolean) method.invoke(view);
			} catch (SecurityException e) {
				isHWAccelerated = false;
			} catch (NoSuchMethodException e) {
				isHWAccelerated = false;
			} catch (IllegalArgumentException e) {
				isHWAccelerated = false;
			} catch (IllegalAccessException e) {
				isHWAccelerated = false;
			} catch (InvocationTargetException e) {
				isHWAccelerated = false;
			}
		} else {
			isHWAccelerated = true;
		}
		return isHWAccelerated;
	}

	@JavascriptInterface
	public void activate(String event) {
		Logger.log(LogLevel.Verbose, "activate bridge called with event:" + event);
		// Event names are compared case-insensitively, and names other than the two shown are
		// ignored.
		if (event.equalsIgnoreCase("stateChange"))
			stateChangeEnabled = true;
		else if (event.equalsIgnoreCase("loadingCompleted")) {
			if (view != null) {
				// Message 101 is posted only when a view is attached.
				view.handler.sendEmptyMessage(101);
			}
		}
	}

	@JavascriptInterface
	public void deactivate(String event) {
		Logger.log(LogLevel.Verbose, "deactivate bridge called with event:" + event);
		if (event.equalsIgnoreCase("stateChange"))
			stateChangeEnabled = false;
	}

	@JavascriptInterface
	public void show() {
		Logger.log(LogLevel.Verbose, "show bridge called");
		// show, hide and close only post handler messages 102, 103 and 104. What the view does
		// with them is decided by its handler.
		view.handler.sendEmptyMessage(102);
	}

	@JavascriptInterface
	public void hide() {
		Logger.log(LogLevel.Verbose, "hide bridge called");
		view.handler.sendEmptyMessage(103);
	}

	@JavascriptInterface
	public void close() {
		Logger.log(LogLevel.Verbose, "close bridge called");
		view.handler.sendEmptyMessage(104);
	}

	@JavascriptInterface
	public void resize(String properties) {
		try {
			Logger.log(LogLevel.Verbose, "resize bridge called with  properties:" + properties);

			JSONObject propObj = new JSONObject(properties);
			ResizeProperties p = (ResizeProperties) createFromJson(propObj, ResizeProperties.class);

			Message msg = view.handler.obtainMessage(105);
			Bundle bundle = new Bundle();
			bundle.putParcelable("properties", p);
			msg.setData(bundle);
			view.handler.sendMessage(msg);
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		} catch (JSONException e) {
		}
	}

	@Override
	@JavascriptInterface
	public void resize(int width, int height) {
	}

	/**
	 * Captures the full-screen dimension at call time together with the parsed ExpandProperties in
	 * message 106. Failures are only printed, and nothing is posted.
	 */
	@JavascriptInterface
	public void expand(String properties) {
		Logger.log(LogLevel.Verbose, "expand bridge called with properties:" + properties);

		try {
			Dimension screen = view.getDimension(ViewState.MAX_SCREEN);
			JSONObject propObj = new JSONObject(properties);
			ExpandProperties p = (ExpandProperties) createFromJson(propObj, ExpandProperties.class);

			Message msg = view.handler.obtainMessage(106);
			Bundle bundle = new Bundle();
			bundle.putParcelable("dimension", screen);
			bundle.putParcelable("properties", p);
			msg.setData(bundle);
			view.handler.sendMessage(msg);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@JavascriptInterface
	public void expand(String url, String mode, String menuInfo) {
	}

	/**
	 * Message 109 always carries an extras string: the recognizer's extras, or an empty string
	 * when there is no recognizer.
	 */
	@JavascriptInterface
	public void open(String url) {
		Logger.log(LogLevel.Verbose, "open bridge called with url:" + url);
		Message msg = view.handler.obtainMessage(109);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		if (this.recognizer != null) {
			bundle.putString("extras", this.recognizer.getExtras());
		} else {
			bundle.putString("extras", "");
		}
		msg.setData(bundle);
		view.handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public void open(String url, boolean internalWebBrowserBehaviorEnabled, boolean forwardBackButtonEnabled, boolean forwardForwardButtonEnabled) {
	}

	@JavascriptInterface
	public void storePicture(String url) {

		Logger.log(LogLevel.Verbose, "storePicture bridge called with url: " + url);

		// Yes saves the picture through SaveDialogListener, and No just cancels. The dialog is
		// built on the controller's context.
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Save Picture").setMessage("Do you want to save a picture?").setPositiveButton("Yes", new SaveDialogListener(this, url)).setNegativeButton("No", new CancelDialogListener(this)).create();
		dialog.show();
	}

	/**
	 * Downloads the url and writes it to the external storage root under the text from its last
	 * slash. For a url ending in /img/pic.png, the name is /pic.png. The bytes are copied one at a
	 * time. The media scanner is then told about the file so it appears in galleries. IOException
	 * propagates to SaveDialogListener.
	 */
	final void saveImage(String url) throws IOException {
		URL u = new URL(url);
		InputStream inputStream = u.openStream();
		String filename = url.substring(url.lastIndexOf("/"));

		File file = new File(Environment.getExternalStorageDirectory().getPath() + filename);
		OutputStream outputStream = new FileOutputStream(file);

		int read = 0;

		while ((read = inputStream.read()) != -1) {
			outputStream.write(read);
		}

		outputStream.flush();
		outputStream.close();

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	@Override
	@JavascriptInterface
	public void openMap(String url, boolean fullscreen) {
	}

	@Override
	@JavascriptInterface
	public void playVideo(String url) {
		Logger.log(LogLevel.Verbose, "playVideo bridge called with url: " + url);
		// The PLAY_VIDEO event is sent before any player is chosen.
		view.sendEvent(EventType.PLAY_VIDEO, url);
		if (url.contains(".youtube")) {
			if (!ExternalPlayer.tryOpen(context, url, null)) {
				ExternalPlayer.open(context, this.adData, url, null);
			}
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(url), "video/*");
			context.startActivity(i);
		}
	}

	@Override
	@JavascriptInterface
	public void playVideo(String url, String audioMuted, String autoPlay) {
	}

	@Override
	@JavascriptInterface
	public void playAudio(String url, String autoPlay, String controls) {
	}

	public void confirmShow() {
		fireStateChangeEvent("default");
	}

	public void confirmHide() {
		fireStateChangeEvent("hidden");
	}

	/**
	 * Only DEFAULT and RESIZED report a state. For any other state, nothing is sent. The size
	 * comes from the view's current dimension.
	 */
	public void confirmClose(ViewState lastReturnState) {
		Dimension d = view.getViewDimension();
		switch (lastReturnState) {
		case DEFAULT:
			fireStateChangeEvent("default", "size: { width: " + d.width + ", height: " + d.height + "}");
			break;
		case RESIZED:
			fireStateChangeEvent("resized", "size: { width: " + d.width + ", height: " + d.height + "}");
			break;
		}

	}

	public void confirmResize() {
		Dimension d = view.getViewDimension();
		fireStateChangeEvent("resized", "size: { width: " + d.width + ", height: " + d.height + "}");
	}

	public void confirmExpand() {
		Dimension d = view.getViewDimension();
		fireStateChangeEvent("expanded", "size: { width: " + d.width + ", height: " + d.height + "}");
	}

	@JavascriptInterface
	public void makeCall(String number) {
	}

	@JavascriptInterface
	public void sendSMS(String recipient, String body) {
	}

	@JavascriptInterface
	public void sendMail(String recipient, String subject, String body) {
	}

	@Override
	@JavascriptInterface
	public void showAlert(String msg) {
	}

	/**
	 * Resends the geometry after a screen change using the same three dimensions as
	 * initializeView.
	 */
	public void confirmScreenChange() {

		Dimension max = view.getDimension(ViewState.MAX_SIZE);
		Dimension screen = view.getDimension(ViewState.MAX_SCREEN);
		Dimension defaultValue = view.getDimension(ViewState.DEFAULT);

		String js = "window.mraidview.fireChangeEvent({  size: { width: " + defaultValue.width + ", height: " + defaultValue.height + " } , maxSize: { width: " + max.width + ", height: " + max.height + " } , screenSize: { width: " + screen.width + ", height: " + screen.height + " } , defaultPosition: { x:"
				+ defaultValue.x + ", y: " + defaultValue.y + ", width: " + defaultValue.width + ", height: " + defaultValue.height + " }, orientation: " + getDisplayOrientation() + " });";
		sendScript(js);
	}

	@JavascriptInterface
	public void setOrientationProperty(String properties) {
		try {
			JSONObject propObj = new JSONObject(properties);
			// Keys absent from the JSON leave the fields at their ResizeProperties-style defaults,
			// and the two values are posted as message 110 under alloworient and forceorient.
			OrientationProperties p = (OrientationProperties) createFromJson(propObj, OrientationProperties.class);

			Message msg = view.handler.obtainMessage(110);
			Bundle bundle = new Bundle();
			bundle.putBoolean("alloworient", p.allowOrientationChange);
			bundle.putString("forceorient", p.forceOrientation);
			msg.setData(bundle);
			view.handler.sendMessage(msg);
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		} catch (JSONException e) {
		}
	}

	/**
	 * Stopping monitors currently means cancelling the recognizer, which also clears the shared
	 * paused flag.
	 */
	public void stopAllMonitors() {

		if (recognizer != null) {
			cancelRecognizer();
		}
	}

	public void onKeyboardChange(boolean keyboardVisible) {
		// For example, a visible keyboard injects fireChangeEvent({ keyboardState: true }).
		String js = "window.mraidview.fireChangeEvent({ keyboardState: " + keyboardVisible + " });";
		view.injectJavaScript(js);
	}

	public void onVisibilityChanged(int visibility) {
	}

	/**
	 * Falls back to 1 when no display is returned. The context must be an Activity for the cast to
	 * succeed.
	 */
	int getDisplayOrientation() {
		int orientation = 1;
		Activity activity = (Activity) context;

		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			orientation = display.getOrientation();
		}
		return orientation;
	}

	@JavascriptInterface
	public void loadingCompleted() {
		// Defers the page's window.mraid.loadingCompleted call by 5000 ms inside the web view.
		view.injectJavaScript("setTimeout('window.mraid.loadingCompleted()', 5000);");
	}

	@JavascriptInterface
	public void useCustomClose(boolean useCustomClose) {
		// Only false shows the native close button, and that is posted to the Activity's UI
		// thread. true changes nothing here.
		if (!useCustomClose) {
			Activity activity = (Activity) context;
			activity.runOnUiThread(new CustomCloseRunnable(this));
		}
	}

	// Recognizer related methods
	@JavascriptInterface
	public void startRecognize(int type, String param) {
		if (recognizer != null) {
			// Marks the shared AdConfig as paused while recognition runs. stopRecognize and
			// cancelRecognizer clear it again.
			adConfig.paused = true;
			recognizer.start(type, param);
		}
	}

	@JavascriptInterface
	public void stopRecognize() {
		if (recognizer != null) {
			adConfig.paused = false;
			recognizer.stop();
		}
	}

	@Override
	@JavascriptInterface
	public void cancelRecognizer() {
		if (recognizer != null) {
			adConfig.paused = false;
			recognizer.cancel();
		}
	}

	@JavascriptInterface
	public void pause() {
		// pause and resume set both the local flag and the shared AdConfig flag.
		paused = true;
		adConfig.paused = true;

	}

	@JavascriptInterface
	public void resume() {
		paused = false;
		adConfig.paused = false;

	}

	@JavascriptInterface
	public void sendClickLog(String type, String message) {
		// The message is URL-encoded as UTF-8 and joined with the type by ::, so type click with
		// message "a b" sends "click::a+b". If encoding throws, an empty message is sent.
		String encoded = "";
		try {
			encoded = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		view.sendEvent(EventType.ETC, type + "::" + encoded);
	}
}
