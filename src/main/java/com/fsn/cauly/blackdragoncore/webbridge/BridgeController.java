/*
 * Base for controllers that connect an ad web view to native code. It holds the view and context
 * that subclasses share and declares the operations they must implement. It also provides two
 * helpers: createFromJson fills a properties object from parsed JSON by reflection, and
 * isPositionValid checks an ad's placement rectangle against the screen.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import android.content.Context;

import com.fsn.cauly.common.AdInfo;
import com.fsn.cauly.blackdragoncore.controls.BDMRAView;
import com.fsn.cauly.blackdragoncore.controls.BDMRAView.Dimension;
import com.fsn.cauly.blackdragoncore.controls.ViewState;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BridgeController {

	protected Context context;

	protected BDMRAView view;
	
	/**
	 * Builds an instance through the no-argument constructor, then sets each declared field from
	 * the JSON key with the same name, with underscores turned into hyphens. Only int, String,
	 * boolean and float fields are filled. A missing key, or a non-hex number that fails to parse,
	 * leaves the field at its constructor value. Reflection access failures propagate to the
	 * caller.
	 */
	protected static Object createFromJson(JSONObject json, @SuppressWarnings("rawtypes") Class type) throws IllegalAccessException, InstantiationException {

		Field[] fields = type.getDeclaredFields();
		Object instance = type.newInstance();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			String name = f.getName().replace('_', '-');
			String stype = f.getType().toString();
			try {
				if (stype.equals("int")) {
					String data = json.getString(name).toLowerCase();
					int value = -1;
					// A leading # marks hex. For example, '#ff8000' parses 'ff8000' in base 16 to
					// 16744448, and '#0x1f' decodes '0x1f' to 31. If the hex text fails to parse,
					// the field is set to -1 rather than skipped.
					if (data.startsWith("#")) {
						try {
							if (data.startsWith("#0x"))
								value = Integer.decode(data.substring(1)).intValue();
							else
								value = Integer.parseInt(data.substring(1), 16);
						} catch (NumberFormatException e) {
						}
					} else {
						// Plain decimal. A parse failure throws before the set call, so the field
						// keeps its earlier value.
						value = Integer.parseInt(data);
					}
					f.set(instance, value);
				} else if (stype.equals("class java.lang.String")) {
					f.set(instance, json.getString(name));
				} else if (stype.equals("boolean")) {
					f.set(instance, json.getBoolean(name));
				} else if (stype.equals("float")) {
					f.set(instance, Float.parseFloat(json.getString(name)));
				}
			} catch (JSONException | NumberFormatException e) {
			}
		}

		return instance;
	}

	public BridgeController(BDMRAView view, Context context) {
		this.view = view;
		this.context = context;
	}

	public abstract void activate(String event);

	public abstract void cancelRecognizer();

	public abstract void close();

	public abstract void confirmClose(ViewState state);

	public abstract void confirmExpand();

	public abstract void confirmHide();

	public abstract void confirmResize();

	public abstract void confirmScreenChange();

	public abstract void confirmShow();

	public abstract void deactivate(String event);

	public abstract void expand(String url);

	public abstract void expand(String url, String mode, String menuInfo);

	public abstract void fireErrorEvent(String action, String message);

	public abstract void fireStateChangeEvent(String state);

	public abstract void fireStateChangeEvent(String state, String stateProperties);

	public abstract void hide();

	public abstract void initializeBridge(boolean useRecognizer);

	public abstract boolean initializeView(AdInfo ad);

	public abstract void loadingCompleted();

	public abstract void onKeyboardChange(boolean keyboardVisible);

	public abstract void onVisibilityChanged(int visibility);

	public abstract void open(String uri);

	public abstract void open(String uri, boolean internalWebBrowserBehaviorEnabled, boolean forwardBackButtonEnabled, boolean forwardForwardButtonEnabled);

	public abstract void openMap(String uri, boolean fullscreen);

	public abstract void playAudio(String uri, String autoPlay, String controls);

	public abstract void playVideo(String uri);

	public abstract void playVideo(String uri, String audioMuted, String autoPlay);

	public abstract void resize(int width, int height);

	public abstract void resize(String properties);

	public abstract void setOrientationProperty(String properties);

	public abstract void show();

	public abstract void showAlert(String text);

	public abstract void stopAllMonitors();

	public abstract void storePicture(String url);

	// For inline "rich_pe" ads, the view's centre must lie in the screen half named by the ad's position
	boolean isPositionValid(Dimension position, Dimension screen, AdInfo ad) {
		// Only inline containers are checked. For rich_pe ads with a position other than top or
		// bottom, the check passes.
		if (view.getContainerType() == "inline") {
			if (ad.productType.startsWith("rich_pe") && ad.position != null) {
				if(ad.position.equalsIgnoreCase("top")) {
					// The ad is invalid when its vertical centre is at or below the screen
					// midline, or when it has no area. Example: a screen height of 1920 gives a
					// midline of 960; y 100 with height 200 centres at 200, so a top ad there
					// passes.
					if (((screen.height / 2.0f) <= (position.y + position.height / 2.0f)) || position.width <= 0 || position.height <= 0)
						return false;
				}else if(ad.position.equalsIgnoreCase("bottom")){
					// This mirrors the top case: the centre must be strictly below the midline, so
					// the same y 100, height 200 rectangle fails as a bottom ad.
					if (((screen.height / 2.0f) >= (position.y + position.height / 2.0f)) || position.width <= 0 || position.height <= 0)
						return false;
				}else {
					return true;
				}
			}
		}
		return true;
	}

}
