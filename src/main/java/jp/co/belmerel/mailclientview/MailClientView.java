/*
 * Starts MailClientViewActivity with message, subject, recipients and image path, and holds two
 * flags that the activity sets when the mail app returns, so the caller can poll for the outcome.
 * The latest constructed instance sits in sharedInstance, which is how the activity reaches these
 * flags.
 */
package jp.co.belmerel.mailclientview;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class MailClientView 
{
    /**
     * Overwritten by each new instance; the activity writes to whichever is current.
     */
    public static MailClientView sharedInstance = null;
    private boolean bMailDialogFinished;
    private boolean bMailDialogCompleted;		
    
    public MailClientView(){
    	sharedInstance = this;
    }
    
    public void popUpMailDialogWithMessage(String message, String subject, String mailto, String imagePath) {
    	
		// Reset before launch so a poll cannot see the previous dialog's result.
		bMailDialogFinished = false;
		bMailDialogCompleted = false;
		Intent activityIntent = new Intent(UnityPlayer.currentActivity,MailClientViewActivity.class);
		activityIntent.putExtra("message",message);
		activityIntent.putExtra("subject",subject);
		activityIntent.putExtra("imagePath",imagePath);
		activityIntent.putExtra("mailto",mailto);
		UnityPlayer.currentActivity.startActivity(activityIntent);
    }
    
    public boolean isMailDialogFinished() {
        return bMailDialogFinished;
    }	
    
    /**
     * Takes a boxed Boolean, so a null argument throws on unboxing.
     */
    public void setIsMailDialogFinished(Boolean _bMailDialogFinished) {
    	bMailDialogFinished = _bMailDialogFinished;
	}
    
    public boolean isMailDialogCompleted() {
        return bMailDialogCompleted;
    }	
    
    public void setIsMailDialogCompleted(Boolean _bMailDialogCompleted) {
    	bMailDialogCompleted = _bMailDialogCompleted;
	}
}
