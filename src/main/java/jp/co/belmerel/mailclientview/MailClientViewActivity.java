/*
 * Bridge activity that turns the extras from MailClientView into an ACTION_SEND intent, waits for
 * its result and reports it through MailClientView.sharedInstance before finishing. Recipients
 * arrive as one comma-separated string, and an optional image path becomes a content URI under the
 * AssetFile authority, attached as a PNG stream.
 */
package jp.co.belmerel.mailclientview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MailClientViewActivity extends Activity {
	static final int INTENT_REQUEST_CODE_MAIL = 100;
	String[] mailtoArray;
	String message;
	String imagePath;
	String subject;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    Intent i = getIntent();
	    message = i.getStringExtra("message");
	    subject = i.getStringExtra("subject");
	    imagePath = i.getStringExtra("imagePath");
	    String mailto = i.getStringExtra("mailto");
	    
	    if( mailto != null && !mailto.equals("")) {
	    	mailtoArray = mailto.split(",");
	    }else {
	    	mailtoArray = null;
	    }

	    if(imagePath!=null && !imagePath.isEmpty()){
		    // The image path is appended to the URI as given, without encoding.
		    ShowMailActivity(Uri.parse("content://jp.co.belmerel.mailclientview.AssetFile/"+imagePath));
	    }else {
		    ShowMailActivity(null);	    	
	    }
	}	
	
    //メールビューを表示する
	private void ShowMailActivity(Uri uri) {
	    Intent mailActivityIntent = new Intent();
	    mailActivityIntent.setAction(Intent.ACTION_SEND);
	    // Lets the receiving mail app read the attached content URI.
	    mailActivityIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    if(mailtoArray != null){
	    	mailActivityIntent.putExtra(Intent.EXTRA_EMAIL, mailtoArray);
	    }	    
	    mailActivityIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    mailActivityIntent.setType("text/plain");
	    mailActivityIntent.putExtra(Intent.EXTRA_TEXT, message);
	    if(uri!=null){
		    // An attachment replaces the earlier text/plain type.
		    mailActivityIntent.setType("image/png");
		    mailActivityIntent.putExtra(Intent.EXTRA_STREAM, uri);	    	
	    }
	    
	    startActivityForResult(mailActivityIntent,INTENT_REQUEST_CODE_MAIL);
	}
	
	//Intentの戻り値
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		//	MailActivityから戻ってきた時
		if(INTENT_REQUEST_CODE_MAIL == requestCode){
			
			if(MailClientView.sharedInstance != null){
				// Finished is set for any result; completed only for RESULT_OK below.
				MailClientView.sharedInstance.setIsMailDialogFinished(true);
			}
			
			switch(resultCode){
			case RESULT_CANCELED:
				finish();
				break;
			   case RESULT_OK:
				if(MailClientView.sharedInstance != null){
					MailClientView.sharedInstance.setIsMailDialogCompleted(true);
				}
				finish();
				break;
			}
		}
		else{
			super.onActivityResult(requestCode,resultCode,data);
		}
	}
}
