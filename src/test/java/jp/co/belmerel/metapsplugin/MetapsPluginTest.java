/*
 * Checks that MetapsPlugin refuses to initialize with an empty secret key, and that each later
 * call is logged in order under the Metaps tag.
 */
package jp.co.belmerel.metapsplugin;

import static org.junit.Assert.*;

import jp.co.belmerel.UnityHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MetapsPluginTest {
	@Test
	public void initializeFailsWithoutSecretThenEachCallReachesTheSdk() {
		UnityHostExample.startGame();
		assertFalse(MetapsPlugin.Initialize("u", "app", "", false));
		assertTrue(MetapsPlugin.Initialize("u", "app", "key", false));
		MetapsPlugin.RunInstallReport();
		MetapsPlugin.LaunchOfferWall("u", "s1");
		MetapsPlugin.ShowFeaturedDialog("u", "s2");
		// Only one initialize entry is expected, so the refused call must not reach the SDK; the
		// false flag shows as 0, and the featured dialog is prepared before it is shown.
		assertEquals(Arrays.asList("initialize(u,app,0)", "runInstallReport()", "launchOfferWall(u,s1)",
				"FeaturedAppDialog.prepare(u,s2)", "FeaturedAppDialog.show(u,s2)"), UnityHostExample.logs("Metaps"));
	}
}
