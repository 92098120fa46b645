/*
 * Asks for GDPR consent in a dialog and keeps the answer as a file in the app's private storage.
 * The buttons, cancel and the back key all end in setAgreed or setNotAgreed. Each of these updates
 * the marker first and then notifies the stored callback. With no callback set, a refusal finishes
 * the Activity and exits the process. checkAgreed is static and needs no instance.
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

import java.io.File;

/**
 * Shows a yes/no consent dialog and reports the choice through AgreedCallback. A yes leaves the
 * agreed_gdpr.dat marker and a no removes it; checkAgreed reads it. Every call shows the dialog.
 */
public class AgreedGDPRInfo
{
	public interface AgreedCallback
	{
		void callbackAgreed( boolean bAgreed );
	}

	private static final String AGREEDGDPR_FILE = "agreed_gdpr.dat";

	private Activity mAct = null;

	private AgreedCallback mAgreedCallback = null;
	/**
	 * Kept so the back-key handler can dismiss the dialog it belongs to; it stays null until
	 * create() runs.
	 */
	private AlertDialog mDlgAgree = null;

	public AgreedGDPRInfo(Activity act)
	{
		mAct = act;
	}

	/**
	 * The callback is stored before the dialog is built, so every listener below reports to it;
	 * the method always returns true.
	 */
	public boolean openAgreedDialog(AgreedCallback cbCallback)
	{
		mAgreedCallback = cbCallback;

		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(R.string.agreegdpr_title);
        View view = LayoutInflater.from(mAct).inflate(R.layout.agreed_gdpr, null);
        builder.setView(view);

        builder.setPositiveButton(R.string.agreegdpr_yes, new Dialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	setAgreed();
            }
        });
        builder.setNegativeButton(R.string.agreegdpr_no, new Dialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	setNotAgreed();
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
					// Dismissing rather than cancelling keeps onCancel from firing. Returning true
					// also blocks the dialog's own back handling, so a back press reaches
					// setNotAgreed only from here.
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

	public static boolean openAgreedDialog(Activity act, AgreedCallback cbCallback)
	{
		return (new AgreedGDPRInfo(act)).openAgreedDialog(cbCallback);
	}

	public void setAgreedCallback(AgreedCallback cbCallback)
	{
		mAgreedCallback = cbCallback;
	}

	private void setAgreed()
	{
		try
		{
			// Opening and closing at once leaves an empty file, and checkAgreed only cares that it
			// exists. If this throws, the trace is printed and the callback below still receives
			// true.
			mAct.openFileOutput( AGREEDGDPR_FILE, Context.MODE_PRIVATE ).close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(mAgreedCallback != null)
			mAgreedCallback.callbackAgreed( true );
	}

	private void setNotAgreed()
	{
		// deleteFile returns false for an absent file instead of failing, so refusing twice does
		// no harm.
		mAct.deleteFile( AGREEDGDPR_FILE );
		if(mAgreedCallback != null)
			mAgreedCallback.callbackAgreed( false );
        else
        {
			// Without a callback a refusal is fatal: the Activity closes and System.exit(0) ends
			// the process.
			mAct.finish();
			System.exit( 0 );
        }
	}

	public static boolean checkAgreed(Context act)
	{
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place openFileOutput writes.
		File  file = act.getFileStreamPath( AGREEDGDPR_FILE );
		return file != null && file.isFile();
	}
}
