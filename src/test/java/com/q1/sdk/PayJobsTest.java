/*
 * Tests the Google Play and MyCard payment flows on a guest account. Each test orders through
 * Q1PlatformSDK, answers the store screen through onActivityResult, and checks the order on the
 * GameServer and what the SDK keeps on the device. offline() points the SDK at an unreachable
 * address for one step, so a paid result cannot be confirmed and stays stored. A later init then
 * resends it. events[0] is always the guest login, so pay callbacks start at index 1.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.gamehost.server.GameServer;
import com.q1.YZSY.R;
import com.q1.sdk.pay.PurchaseStorage;
import com.q1.sdk.pay.billing.IabHelper;
import com.q1.sdk.pay.billing.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import tw.com.mycard.paymentsdk.MyCardSDK;

public class PayJobsTest extends SdkTestBase {

    /**
     * The newest order the server received; throws if there is none.
     */
    private GameServer.Order lastOrder() {
        List<GameServer.Order> orders = server.orders();
        return orders.get(orders.size() - 1);
    }

    /** Orders through googlePayV2 and returns the store's buy screen it opened. */
    private Intent googlePay(String orderNo) {
        // The item pack*gem_30 becomes SKU gem_30, the part after '*', in the buy screen's intent,
        // which is started on request code 10001.
        Q1PlatformSDK.googlePayV2(7, "" + user.getUserId(), 30, "pack*gem_30", orderNo, "sig-" + orderNo, "TWD", googlePay);
        return started(10001);
    }

    /** Runs a step while the SDK points at a closed port (the server can't be reached) until done. */
    private void offline(Runnable step, BooleanSupplier done) {
        // Requests fail because port 1 on loopback refuses connections; the real URL is restored
        // after done holds or await gives up.
        System.setProperty(GameServer.PROPERTY, "http://127.0.0.1:1");
        step.run();
        await(done);
        System.setProperty(GameServer.PROPERTY, server.url());
    }

    @Test
    public void googlePayEndsUnpaidUnlessTheStorePaid() {
        guestLogin();
        Intent buy = googlePay("G-1");
        GameServer.Order order = lastOrder();
        assertEquals("googleplay", order.getBankCode());
        assertEquals("G-1 7 30 pack*gem_30 TWD", order.getGameOrderNo() + " " + order.getServerId() + " "
                + order.getPayNum() + " " + order.getItem() + " " + order.getCurrency());
        assertEquals("gem_30", buy.getStringExtra(IabHelper.EXTRA_SKU));
        // A cancelled store result reports unpaid with code 1 and leaves the order unsettled.
        Q1PlatformSDK.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        awaitEvents(2);
        assertEquals("unpaid 1", events.get(1));
        assertFalse(order.isSettled());

        Q1PlatformSDK.onActivityResult(10001, Activity.RESULT_OK, IabHelper.paidResult(googlePay("G-2")));
        // Waits for both the server settlement and the removal of the local copy; the
        // owned-purchase list is empty afterwards too.
        await(() -> lastOrder().isSettled() && PurchaseStorage.loadPurchases(activity).isEmpty());
        assertEquals("paid", events.get(2));
        assertTrue(lastOrder().isSettled());
        assertTrue(IabHelper.ownedPurchases().isEmpty());
        assertTrue(PurchaseStorage.loadPurchases(activity).isEmpty());
    }

    @Test
    public void purchaseLeftOverIsConfirmedAtInitAndSettledOnlyOnce() {
        guestLogin();
        final Intent paid = IabHelper.paidResult(googlePay("G-3"));
        // The common failure text that the toast shows when the confirm request cannot reach the
        // server.
        final String failed = activity.getString(R.string.Q1_Resp_Common_N9);
        offline(() -> Q1PlatformSDK.onActivityResult(10001, Activity.RESULT_OK, paid),
                () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The game already heard paid although the server never settled, and the purchase stays in
        // PurchaseStorage.
        assertEquals("paid", events.get(1));
        assertFalse(lastOrder().isSettled());
        List<Purchase> left = PurchaseStorage.loadPurchases(activity);
        assertEquals(1, left.size());

        // Init resends the stored purchase; on success the order settles and storage empties.
        Q1PlatformSDK.init(activity);
        await(() -> lastOrder().isSettled() && PurchaseStorage.loadPurchases(activity).isEmpty());
        String settledWith = lastOrder().getSettledWith();
        assertTrue(PurchaseStorage.loadPurchases(activity).isEmpty());

        // the same purchase once more: the server refuses it (4) and it stays stored
        PurchaseStorage.savePurchase(activity, left.get(0));
        Q1PlatformSDK.init(activity);
        await(() -> server.requestsTo("PayOrderConfirm").size() == 2);
        assertEquals(2, server.requestsTo("PayOrderConfirm").size());
        assertEquals(settledWith, lastOrder().getSettledWith());
        // A refused confirm leaves the earlier settlement as it was, and the purchase stays stored
        // for the next init.
        assertEquals(1, PurchaseStorage.loadPurchases(activity).size());
    }

    @Test
    public void myCardPayOpensThePayScreenAndChecksAPaidResult() {
        guestLogin();
        // MyCard uses request code 9999, and the order's auth code is what reaches MyCardSDK.
        Q1PlatformSDK.MyCardPay(7, "" + user.getUserId(), 150, "card_150", "TWD", "M-1", "sig-m1", null);
        started(9999);
        GameServer.Order order = lastOrder();
        assertEquals("mycard", order.getBankCode());
        assertEquals(order.getAuthCode(), MyCardSDK.lastAuthCode());
        Q1PlatformSDK.onActivityResult(9999, Activity.RESULT_CANCELED, null);
        settle();
        // A cancel only shows a toast, since the pay callback passed in is null.
        assertEquals("取消交易!", ShadowToast.getTextOfLatestToast());
        assertFalse(order.isSettled());

        Q1PlatformSDK.onActivityResult(9999, Activity.RESULT_OK, MyCardSDK.paidResult());
        await(order::isSettled);
        // Settled through the MyCard path.
        assertEquals("mycard", order.getSettledBy());
    }

    @Test
    public void myCardResultTheServerDidNotGetIsKeptAndResentAtInit() {
        guestLogin();
        Q1PlatformSDK.MyCardPay(7, "" + user.getUserId(), 150, "card_150", "TWD", "M-2", "sig-m2", null);
        started(9999);
        final Intent paid = MyCardSDK.paidResult();
        final String orderId = lastOrder().getOrderId();
        // While offline, the paid result is saved in shared preferences under its order id.
        offline(() -> Q1PlatformSDK.onActivityResult(9999, Activity.RESULT_OK, paid), () -> kept().contains(orderId));
        assertFalse(lastOrder().isSettled());

        Q1PlatformSDK.init(activity);
        // After a successful resend the stored text goes back to an empty JSON object.
        await(() -> lastOrder().isSettled() && kept().equals("{}"));
        assertEquals("{}", kept());
    }

    private String kept() {
        // Empty string when nothing was ever stored, otherwise the JSON text the SDK wrote.
        return activity.getSharedPreferences("q1MyCardData", 0).getString("q1MyCardData_purchase", "");
    }
}
