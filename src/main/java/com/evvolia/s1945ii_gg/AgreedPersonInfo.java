/*
 * Shows a one-button personal-information notice unless consent was recorded before, and reports
 * the outcome through a two-flag callback. openAgreedDialog calls checkAgreed first; if
 * agreed_person.dat exists, the callback gets (true, true) and no dialog appears. Otherwise
 * confirm reports (true, false). Cancel or back reports (false, false), or closes the app when no
 * callback is set. setAgreed writes no file, so the marker checked here is the one
 * AgreedPersonInfoSub creates.
 */
package com.evvolia.s1945ii_gg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;

public class AgreedPersonInfo
{
	public interface AgreedCallback
	{
		/**
		 * bExitst is true only on the early path where consent already existed, and false when the
		 * user has just answered the dialog.
		 */
		void callbackAgreed( boolean bAgreed, boolean bExitst );
	}

	private static final String AGREEDPERSON_FILE = "agreed_person.dat";

	private Context mAct = null;

	private AgreedCallback mAgreedCallback = null;
	private AlertDialog mDlgAgree = null;

	public AgreedPersonInfo(Context act)
	{
		mAct = act;
	}

	/**
	 * Returns false when the dialog was skipped and true when it was shown.
	 */
	public boolean openAgreedDialog(AgreedCallback cbCallback)
	{
		if(checkAgreed( mAct ))
		{
			if(cbCallback != null)
				cbCallback.callbackAgreed( true, true );
			return false;
		}

		mAgreedCallback = cbCallback;
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.agreeperon_title);
        View view = LayoutInflater.from(mAct).inflate(R.layout.agreed_person, null);
        builder.setView(view);

        ((TextView)view.findViewById(R.id.agreeText)).setText(R.string.agreeperon_cotent);
        builder.setPositiveButton(R.string.agreeperon_confirm2, new Dialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	setAgreed();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				setNotAgreed();
			}

        });
        builder.setOnKeyListener( new  DialogInterface.OnKeyListener()
        {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU)
				{
					return true;			// 검색 키나 메뉴 키 윈도우 확장 방지!!!
				}
				else if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					// Dismiss does not trigger onCancel, and consuming the key with true blocks
					// the default cancel, so a refusal is reported from here rather than through
					// onCancel.
					if(mDlgAgree != null)
						mDlgAgree.dismiss();
					setNotAgreed();
					return true;
				}
				return false;
			}
        } );
        mDlgAgree = builder.create();
        mDlgAgree.show();
        return true;
	}

	public static boolean openAgreedDialog(Context act, AgreedCallback cbCallback)
	{
		return (new AgreedPersonInfo(act)).openAgreedDialog(cbCallback);
	}

	public void setAgreedCallback(AgreedCallback cbCallback)
	{
		mAgreedCallback = cbCallback;
	}

	private void setAgreed()
	{
		if(mAgreedCallback != null)
			mAgreedCallback.callbackAgreed( true, false );
	}

	private void setNotAgreed()
	{
		// With no callback, the stored Context is cast to Activity and so must be one; the
		// Activity is finished and the process exits.
		if(mAgreedCallback != null)
			mAgreedCallback.callbackAgreed( false, false );
        else
        {
			((Activity)mAct).finish();
			System.exit( 0 );
        }
	}

	public static boolean checkAgreed(Context act)
	{
		File  file = act.getFileStreamPath( AgreedPersonInfo.AGREEDPERSON_FILE );
		if(file != null && file.isFile())
		{
			return true;
		}
		return false;
	}
}
