/*
 * Checks that SysAlert's two-button dialog cannot be cancelled, and that each button sends its
 * index to the Unity receiver and method given to Init.
 */
package jp.co.belmerel.sysalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import jp.co.belmerel.UnityHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SysAlertTest {
	@Test
	public void eachButtonSendsItsIndexAndOnlyButtonsClose() {
		UnityHostExample.startGame();
		SysAlert alert = new SysAlert();
		alert.Init("Dialog", "OnButton");
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			alert.Show2Button("Quit?", "Yes", "No");
			// Idling lets the dialog be built on the main thread before the latest one is taken.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertFalse(shadowOf(dialog).isCancelable());
			dialog.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The positive button must send 0 and the negative button 1.
		assertEquals(Arrays.asList("Dialog.OnButton(0)", "Dialog.OnButton(1)"), UnityHostExample.unityMessages());
	}
}
