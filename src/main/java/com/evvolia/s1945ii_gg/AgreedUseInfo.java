/*
 * Shows a terms-of-use notice with a single confirm button and reports through a callback whose
 * second flag says whether consent was already recorded. The gate is the agreed_use.dat file in
 * private storage; if checkAgreed finds it, the dialog is skipped and the callback gets (true,
 * true). Otherwise confirm yields (true, false). Cancel or back yields (false, false), or exits
 * the app when no callback is set. setAgreed itself creates no file.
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

public class AgreedUseInfo
{
	public interface AgreedCallback
	{
		void callbackAgreed( boolean bAgreed, boolean bExitst );
	}

	private static final String AGREED_FILE = "agreed_use.dat";

	private Context mAct = null;

	private AgreedCallback mAgreedCallback = null;
	private AlertDialog mDlgAgree = null;

	public AgreedUseInfo(Context act)
	{
		mAct = act;
	}

	/**
	 * Returns false on the skip path and true after show(); in the second case the answer arrives
	 * later through the callback.
	 */
	public boolean openAgreedDialog(AgreedCallback cbCallback)
	{
		if(checkAgreed(mAct))
		{
			if(cbCallback != null)
				cbCallback.callbackAgreed( true, true );
			return false;
		}
		
		mAgreedCallback = cbCallback;
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.agree_title);
        View view = LayoutInflater.from(mAct).inflate(R.layout.agreed_use, null);
        builder.setView(view);

        ((TextView)view.findViewById(R.id.agreeText2)).setText(R.string.agree_cotent);
        builder.setPositiveButton(R.string.agree_confirm2, new Dialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	setAgreed();
            }
        } );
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
					// Dismissing rather than cancelling, and consuming the key, sends back presses
					// through this handler and not through onCancel.
					if(mDlgAgree != null)
						mDlgAgree.dismiss();
					setNotAgreed( );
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
		return (new AgreedUseInfo(act)).openAgreedDialog(cbCallback);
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
		// With a null callback, a refusal closes the Activity and calls System.exit(0); mAct must
		// then be an Activity or the cast throws.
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
		// getFileStreamPath maps the name into the app's private files directory, and isFile means
		// a directory with that name would not count.
		File  file = act.getFileStreamPath( AGREED_FILE );
		if(file != null && file.isFile())
		{
			return true;
		}
		return false;
	}
}
