/*
 * Shows a two-button alert on the UI thread and reports the choice to a Unity object with
 * UnitySendMessage: "0" for the first, positive button and "1" for the second. Init sets the
 * target object and method name; the listeners read these fields at click time, so Destroy before
 * a click leaves them null.
 */
package jp.co.belmerel.sysalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class SysAlert {

	private String gameObject;
	private String callback;	
	
	public void Init(String gameObjectName, String callbackFunc)
	{
		gameObject = gameObjectName;
		callback   = callbackFunc;
	}
	
	public void Destroy()
	{
		gameObject = null;
		callback   = null;
	}

	public void Show2Button(final String message, final String button1, final String button2)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton(button1, new DialogInterface.OnClickListener(){
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        // gameObject and callback are read when clicked, not captured when the
				        // dialog opens.
				        UnityPlayer.UnitySendMessage(gameObject, callback, "0");
				    }
				});
				alertDialogBuilder.setNegativeButton(button2, new DialogInterface.OnClickListener(){
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        UnityPlayer.UnitySendMessage(gameObject, callback, "1");
				    }
				});
				// The back key and outside taps cannot dismiss it, so the dialog closes only
				// through a button.
				alertDialogBuilder.setCancelable(false);
				AlertDialog alertDialog = alertDialogBuilder.create(); 
				alertDialog.show(); 
	        }
	    });
	}
}
