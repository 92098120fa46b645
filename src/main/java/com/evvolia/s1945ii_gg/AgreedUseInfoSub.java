/*
 * Shows a consent dialog once and remembers agreement as a marker file in the app's private files
 * directory, so later calls find the file and report agreement without showing anything. The
 * positive button writes the marker and then reports true to the stored callback. Back or cancel
 * report false instead. With no callback, they close the Activity and end the process.
 */
package com.evvolia.s1945ii_gg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class AgreedUseInfoSub {
	private Context mAct = null;

	public AgreedUseInfoSub(Context appContext) {
		mAct = appContext;
	}

	public interface AgreedCallback {
		void callbackAgreed(boolean bAgree);
	}

	private AgreedCallback mAgreedCallback = null;
	private AlertDialog mDlgAgree = null;

	/**
	 * Returns false when the marker exists: the callback gets true at once and nothing is shown.
	 * Returns true when the dialog was shown.
	 */
	public boolean openAgreedDialog(AgreedCallback callback) {
		if (checkAgreed(mAct)) {
			if (callback != null) {
				callback.callbackAgreed(true);
			}
			return false;
		}
		// Kept in a field because the listeners run later. setAgreedCallback can still replace it
		// before the user answers.
		mAgreedCallback = callback;
		AlertDialog.Builder dlg = new AlertDialog.Builder(mAct);

		// 여기서 부터는 알림창의 속성 설정
		dlg.setIcon(android.R.drawable.ic_dialog_alert);
		dlg.setTitle(R.string.agree_title);
		LayoutInflater inflater = LayoutInflater.from(mAct);
		View layout = inflater.inflate(R.layout.agreed_use, null);
		dlg.setView(layout);
		TextView v = (TextView) layout.findViewById(R.id.agreeText2);
		v.setText(R.string.agree_cotent2);

		dlg.setPositiveButton(R.string.agree_confirm2,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setAgreed();
					}
				});

		// Back is consumed by the key listener below, so this only handles cancels that don't come
		// from the back key.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				setNotAgreed();
			}
		});

		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Search and menu are swallowed so they do nothing while the dialog is up.
				if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
					// 검색키 or 메뉴키
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					// dismiss, not cancel, so the cancel listener does not fire as well and
					// setNotAgreed is called once here.
					if (mDlgAgree != null) {
						mDlgAgree.dismiss();
					}
					setNotAgreed();
					return true;
				}

				return false;
			}
		});

		mDlgAgree = dlg.create();
		mDlgAgree.show();
		return true;
	}

	public static boolean openAgreedDialog(Context appContext,
			AgreedCallback callback) {
		// A throwaway instance; the dialog's listeners keep it reachable until the user answers.
		AgreedUseInfoSub agreedUse = new AgreedUseInfoSub(appContext);
		return agreedUse.openAgreedDialog(callback);
	}

	public void setAgreedCallback(AgreedCallback callback) {
		mAgreedCallback = callback;
	}

	/**
	 * Only the file's existence matters to checkAgreed. If the write fails, the callback still
	 * gets true, but the dialog shows again next launch.
	 */
	private void setAgreed() {
		FileOutputStream fos = null;
		try {
			fos = mAct.openFileOutput(AGREED_FILE, Context.MODE_PRIVATE);
			fos.write(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}

		if (mAgreedCallback != null) {
			mAgreedCallback.callbackAgreed(true);
		}
	}

	/**
	 * With no callback, mAct must be an Activity or the cast throws.
	 */
	private void setNotAgreed() {
		if (mAgreedCallback != null) {
			mAgreedCallback.callbackAgreed(false);
		} else {
			((Activity) mAct).finish();
			System.exit(0);
		}
	}

	public static boolean checkAgreed(Context appContext) {
		File file = appContext.getFileStreamPath(AGREED_FILE);
		// A directory with the marker's name counts as not agreed.
		if (file != null && file.isFile()) {
			return true;
		}
		return false;
	}

	/**
	 * Marker name shared by setAgreed and checkAgreed.
	 */
	private static final String AGREED_FILE = "agreed_use.dat";
}
