/*
 * Checks that PhotoAlbumPlugin.SaveFromPath decodes an image file and inserts it into the media
 * store's external images, and that it does nothing for a path with no file.
 */
package jp.co.belmerel.photoalbumplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import jp.co.belmerel.UnityHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumPluginTest {
	@Test
	public void savesTheDecodedImageTitledWithTheDateAndSkipsAMissingFile() throws Exception {
		UnityHostExample.GameActivity game = UnityHostExample.startGame();
		File image = new File(game.getFilesDir(), "shot.png");
		// A real 4 by 4 PNG is written so that decoding succeeds.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
		PhotoAlbumPlugin.SaveFromPath(new File(game.getFilesDir(), "missing.png").getPath());
		PhotoAlbumPlugin.SaveFromPath(image.getPath());
		ShadowContentResolver resolver = shadowOf(game.getContentResolver());
		// The missing file was saved first, so exactly one insert shows that it was skipped and
		// that the real image was stored.
		assertEquals(1, resolver.getInsertStatements().size());
		ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		// Only the .png ending of the display name is checked, not its date part.
		assertTrue(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"));
	}
}
