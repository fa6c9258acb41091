/*
 * Copies an image file into the device photo gallery: on the UI thread it decodes the file at the
 * given path into a bitmap and inserts it through MediaStore under a title made of the current
 * date and time plus ".png". Exceptions are caught inside the task, so the caller receives no
 * result either way.
 */
package jp.co.belmerel.photoalbumplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Date;

public class PhotoAlbumPlugin {

	public static void SaveFromPath(final String path) {
	    final Activity activity = UnityPlayer.currentActivity;
	    activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {

	            File f = new File(path);
	            try {
	            	FileInputStream stream = new FileInputStream(f);
	                Bitmap bmp = BitmapFactory.decodeStream(stream);
	                stream.close();

	            	Date dtime = new Date(System.currentTimeMillis());
	            	// Uses the locale's default short date-time format, so the title differs by
	            	// device locale.
	            	String dateTime = DateFormat.getInstance().format(dtime);
	            	String title = dateTime + ".png";
	            	// Returns the new image's content URI as a string.
	            	String uri_str = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bmp, title, null);
	            	Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(uri_str));
	            
	            }catch (Exception e) {
		        }
	        }
	    });
	}
	
}
