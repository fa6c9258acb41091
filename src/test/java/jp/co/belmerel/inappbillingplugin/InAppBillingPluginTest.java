/*
 * Drives InAppBillingPlugin the way Unity does, against a PlayBillingService installed as the
 * device's billing service, and reads the plugin's answers as Unity messages of the form
 * receiver.method(json). Setup runs before every test and leaves the store uninstalled, so each
 * test decides whether to install it through registerStore. The setup answer arrives only after
 * the main looper is idled. Purchases go through an IABActivity built from the intent the plugin
 * starts on the game, and the helper purchase answers the store's purchase screen by hand.
 */
package jp.co.belmerel.inappbillingplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import jp.co.belmerel.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingPluginTest {
	private UnityHostExample.GameActivity game;
	private PlayBillingService store;
	/**
	 * getInstance hands back one shared plugin, so its binding and receiver would carry over
	 * between tests if startGame did not reset them.
	 */
	private final InAppBillingPlugin plugin = InAppBillingPlugin.getInstance();

	@Before
	public void startGame() throws Exception {
		game = UnityHostExample.startGame();
		plugin.unbindService();
		plugin.setReceiver("Shop");
		store = new PlayBillingService(game);
		store.addProduct("gem", "$1");
		store.addProduct("coin", "$2");
	}

	private void registerStore() {
		UnityHostExample.installBillingService(game, store);
		// init must come after installBillingService; calling it with no store installed gives
		// billingSupported(false), as the first test shows.
		plugin.init();
	}

	/** Unity's purchaseProduct, then the store's screen answering through IABActivity. */
	private IABActivity purchase(String sku, int resultCode, boolean pays) throws Exception {
		plugin.purchaseProduct(sku, "payload-1");
		IABActivity activity = Robolectric.buildActivity(IABActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		// No intent sender request is made when the store refuses the buy intent, as for an
		// unknown SKU, so the screen step is skipped; otherwise pays decides between store.pay,
		// which marks the item owned and supplies the purchase data, and null data.
		if (screen != null) shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, pays ? store.pay(sku) : null);
		return activity;
	}

	@Test
	public void everyCallFailsBeforeInitAndSetupFailsWithoutBillingService() throws Exception {
		plugin.queryInventory(new String[] {"gem"});
		plugin.queryDetails(new String[] {"gem"});
		plugin.purchaseProduct("gem", "");
		plugin.consumeProduct("gem");
		plugin.init();
		shadowOf(Looper.getMainLooper()).idle();
		// Each call made before init fails with empty parentheses, in call order, and the setup
		// answer comes last.
		assertEquals(Arrays.asList("Shop.queryInventoryFailed()", "Shop.queryDetailsFailed()", "Shop.purchaseFailed()",
				"Shop.consumePurchaseFailed()", "Shop.billingSupported(false)"), UnityHostExample.unityMessages());
		plugin.queryInventory(new String[] {"gem"});
		// Once setup has failed, a query fails with a JSON object whose response is 6 instead of
		// empty parentheses.
		assertTrue(UnityHostExample.awaitUnity().get(0).startsWith("Shop.queryInventoryFailed({\"response\":6,"));
	}

	@Test
	public void setupThenInventoryAcrossPagesAndDetailsOfKnownProducts() throws Exception {
		store.pay("gem");
		Intent coin = store.pay("coin");
		// Both items are owned before setup, and the store gives one owned item per getPurchases
		// page, so both appear only if the plugin follows the continuation token.
		registerStore();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Shop.billingSupported(true)"), UnityHostExample.unityMessages());
		plugin.queryInventory(new String[] {"coin", "gem", "sword"});
		String inventory = UnityHostExample.awaitUnity().get(0);
		assertTrue(inventory, inventory.startsWith("Shop.queryInventorySucceeded([{\"purchaseData\":\"{\\\"orderId\\\""));
		assertTrue(inventory.contains("\\\"productId\\\":\\\"gem\\\""));
		// The comma after coin's signature means another entry follows it, so coin is not listed
		// last even though the store owns gem first.
		assertTrue(inventory.contains("\"signature\":\"" + coin.getStringExtra("INAPP_DATA_SIGNATURE") + "\"},"));
		plugin.queryDetails(new String[] {"gem", "sword"});
		// The store does not know sword, so only gem's details come back.
		assertEquals(Arrays.asList("Shop.queryDetailsSucceeded([{\"details\":\"{\\\"productId\\\":\\\"gem\\\",\\\"type\\\":\\\"inapp\\\",\\\"price\\\":\\\"$1\\\",\\\"title\\\":\\\"gem\\\"}\"}])"),
				UnityHostExample.awaitUnity());
		plugin.consumeProduct("gem");
		assertTrue(UnityHostExample.awaitUnity().get(0).startsWith("Shop.consumePurchaseSucceeded({\"purchaseData\":"));
	}

	@Test
	public void purchaseThroughIabActivityThenConsumeOnce() throws Exception {
		registerStore();
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the billingSupported(true) message so that the purchase answer is the first one
		// read afterwards.
		UnityHostExample.unityMessages();
		plugin.enableLogging(true);
		IABActivity activity = purchase("gem", Activity.RESULT_OK, true);
		assertTrue(activity.isFinishing());
		assertFalse(ShadowLog.getLogsForTag("IABActivity").isEmpty());
		String bought = UnityHostExample.unityMessages().get(0);
		assertTrue(bought, bought.startsWith("Shop.purchaseSucceeded({\"purchaseData\":\"{"));
		assertTrue(bought.contains("\\\"developerPayload\\\":\\\"payload-1\\\""));
		plugin.consumeProduct("gem");
		assertTrue(UnityHostExample.awaitUnity().get(0).startsWith("Shop.consumePurchaseSucceeded("));
		plugin.consumeProduct("gem");
		// The first consume removed gem from the store, so the second one gets code 8 and must
		// fail with empty parentheses.
		assertEquals(Arrays.asList("Shop.consumePurchaseFailed()"), UnityHostExample.unityMessages());
		int unbound = shadowOf(game.getApplication()).getUnboundServiceConnections().size();
		plugin.unbindService();
		// unbindService must unbind exactly one connection.
		assertEquals(unbound + 1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void cancelledAndUnknownPurchasesFail() throws Exception {
		registerStore();
		shadowOf(Looper.getMainLooper()).idle();
		UnityHostExample.unityMessages();
		purchase("gem", Activity.RESULT_CANCELED, false);
		purchase("sword", Activity.RESULT_OK, false);
		List<String> failed = UnityHostExample.unityMessages();
		assertTrue(failed.get(0).startsWith("Shop.purchaseFailed({\"response\":1,"));
		// The cancelled purchase is expected with response 1, and the unknown sword with 4, the
		// code the store gives for a SKU it does not sell.
		assertTrue(failed.get(1).startsWith("Shop.purchaseFailed({\"response\":4,"));
	}
}
