/*
 * Asks for agreement to a second personal-information text and stores a yes as a one-byte file.
 * openAgreedDialog checks the marker first and otherwise builds the dialog. Its confirm button
 * leads to setAgreed, while cancel and the back key lead to setNotAgreed. Only the yes path
 * touches the file, so a refusal writes nothing and the dialog returns on the next call.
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
import java.io.FileOutputStream;

/**
 * Like AgreedPersonInfo, with different text and a one-argument callback. On confirm it writes
 * the agreed_person.dat marker that checkAgreed in both classes looks for; once it exists the
 * dialog is skipped and the callback gets true at once.
 */
public class AgreedPersonInfoSub
{
	public interface AgreedCallback
	{
		void callbackAgreed(boolean bAgreed);
	}

	private static final String AGREEDPERSON_FILE = "agreed_person.dat";

	private Context mAct = null;

	private AgreedCallback mAgreedCallback = null;
	private AlertDialog mDlgAgree = null;

	public AgreedPersonInfoSub(Context act)
	{
		mAct = act;
	}

	/**
	 * A false return means consent was already on file and the callback has already run
	 * synchronously. True means the dialog is now showing and the answer comes later.
	 */
	public boolean openAgreedDialog(AgreedCallback cbCallback)
	{
		if(checkAgreed( mAct ))
		{
			if(cbCallback != null)
				cbCallback.callbackAgreed( true );
			return false;
		}

		// The field is set only on the dialog path; the early return calls cbCallback directly and
		// leaves the field untouched.
		mAgreedCallback = cbCallback;
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.agreeperon_title);
        View view = LayoutInflater.from(mAct).inflate(R.layout.agreed_person, null);
        builder.setView(view);

        ((TextView)view.findViewById(R.id.agreeText)).setText(R.string.agreeperon_cotent2);
        builder.setPositiveButton( R.string.agreeperon_confirm2, new Dialog.OnClickListener()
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
					// Dismissing instead of cancelling, together with returning true, keeps
					// onCancel from also running for this key.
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
		return (new AgreedPersonInfoSub(act)).openAgreedDialog(cbCallback);
	}

	public void setAgreedCallback(AgreedCallback cbCallback)
	{
		mAgreedCallback = cbCallback;
	}

	private void setAgreed()
	{
        FileOutputStream   fosIO = null;
        try
        {
        	// MODE_PRIVATE replaces any existing file, so giving consent again still leaves a
        	// single byte. The value 1 is never read back, because checkAgreed only tests whether
        	// the file exists.
        	fosIO = mAct.openFileOutput( AGREEDPERSON_FILE, Context.MODE_PRIVATE );
        	fosIO.write( 1 );
        }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
        {
			if(fosIO != null)
			{
				try
				{
					// Close failures are ignored, and the callback below fires with true whether
					// or not the write succeeded.
					fosIO.close();
				}
				catch(Exception ee)
				{
				}
			}
        }

		if(mAgreedCallback != null)
			mAgreedCallback.callbackAgreed( true );
	}

	private void setNotAgreed()
	{
		// When no callback is registered, a refusal needs mAct to be an Activity for the cast, and
		// then it ends the process.
		if(mAgreedCallback != null)
			mAgreedCallback.callbackAgreed( false );
        else
        {
			((Activity)mAct).finish();
			System.exit( 0 );
        }
	}

	public static boolean checkAgreed(Context act)
	{
		File  file = act.getFileStreamPath( AgreedPersonInfoSub.AGREEDPERSON_FILE );
		if(file != null && file.isFile())
		{
			return true;
		}
		return false;
	}
}
