/*
 * Checks that MailClientView opens MailClientViewActivity, which starts a send intent for result
 * carrying the body, subject, addresses and an optional image. It also checks that the mail
 * client's answer sets the plugin's finished and completed flags.
 */
package jp.co.belmerel.mailclientview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import jp.co.belmerel.UnityHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MailClientViewTest {
	/**
	 * Starts a game, asks for the mail dialog with a fixed body and subject, and builds the
	 * activity from the intent the game started.
	 */
	private MailClientViewActivity open(MailClientView mail, String mailto, String imagePath) {
		UnityHostExample.GameActivity game = UnityHostExample.startGame();
		mail.popUpMailDialogWithMessage("body", "subject", mailto, imagePath);
		return Robolectric.buildActivity(MailClientViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	@Test
	public void sendsTheMailWithItsAttachmentReadableThroughAssetFile() throws Exception {
		MailClientView mail = new MailClientView();
		File image = File.createTempFile("shot", ".png");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		// The mailto string is split at the comma into two addresses.
		MailClientViewActivity activity = open(mail, "a@example.com,b@example.com", image.getPath());
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
		assertArrayEquals(new String[] {"a@example.com", "b@example.com"}, sent.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("subject", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("body", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/png", sent.intent.getType());
		Uri attachment = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a content URI, and reading it through the activity's resolver must
		// give back the temp file's bytes 1, 2, 3.
		try (InputStream in = activity.getContentResolver().openInputStream(attachment)) {
			assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
		}
		// Nothing counts as finished until the mail client answers; RESULT_OK then sets both flags
		// and finishes the activity.
		assertFalse(mail.isMailDialogFinished());
		shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
		assertTrue(mail.isMailDialogFinished());
		assertTrue(mail.isMailDialogCompleted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void plainMailWithNoAddressCancelledIsFinishedNotCompleted() {
		MailClientView mail = new MailClientView();
		// An empty mailto and a null image path give a text/plain mail with no address extra and
		// no stream.
		MailClientViewActivity activity = open(mail, "", null);
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("text/plain", sent.intent.getType());
		assertNull(sent.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertNull(sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
		assertTrue(mail.isMailDialogFinished());
		// A cancelled send still counts as finished, but not as completed.
		assertFalse(mail.isMailDialogCompleted());
	}
}
