/*
 * Connects to the store's billing client, reads owned one-time purchases into an Inventory and
 * runs one purchase at a time. startSetup must have finished (setupDone true) before
 * launchPurchaseFlow, which throws otherwise; a disconnect clears that flag, and startSetup may
 * then run again on the same client. launchPurchaseFlow keeps the product id and listener in
 * fields, and the client's callback onPurchasesUpdated reads and clears them to answer that
 * listener. Results are wrapped in IabResult, and describeResponse turns store or helper codes
 * into text.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.QueryProductDetailsParams;
import android.content.Intent;
import java.util.Collections;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;

import app.settings.DebugLog;
import us.evveno.android.util.AdState;

import java.util.List;

import app.billing.PurchaseState;
import app.billing.VerifiedPurchase;

/**
 * Wraps the billing client: connection setup and queries of owned in-app purchases.
 */
public class BillingHelper implements PurchasesUpdatedListener {

  /**
   * Built on the first startSetup and kept until dispose, so later setups reuse the same client.
   */
  private BillingClient billingClient;
  /**
   * True once the connection callback has run, whatever response code it carried; cleared on
   * disconnect and by dispose.
   */
  private boolean setupDone = false;
  /**
   * On by default; log prints only while this is true.
   */
  private boolean debugLogging = true;
  /**
   * Product id of the purchase in flight; onPurchasesUpdated picks the purchase whose products
   * contain it.
   */
  private String purchasingSku;
  /**
   * Listener of the purchase in flight; null when none is waiting, so an update with no launch
   * behind it is only logged.
   */
  private OnPurchaseFinishedListener purchaseListener;

  public interface OnSetupFinishedListener {
    void onSetupFinished(IabResult result);
  }

  public BillingHelper() {
    log("IAB helper created.");
  }

  /**
   * Clears setupDone before closing, so launchPurchaseFlow throws until startSetup runs again,
   * which then builds a new client.
   */
  public void dispose() {
    setupDone = false;
    if (billingClient != null) {
      billingClient.endConnection();
      billingClient = null;
    }
  }

  public void startSetup(Context activity, OnSetupFinishedListener listener) {
    // A second call while connected is rejected, but after a disconnect or dispose it is allowed.
    if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
    log("Starting in-app billing setup.");
    if (billingClient == null) {
      // The client reports purchase results to this helper's onPurchasesUpdated, and pending
      // purchases are enabled for one-time products.
      billingClient =
          BillingClient.newBuilder(activity)
              .setListener(this)
              .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
              .build();
    }
    billingClient.startConnection(
        new BillingClientStateListener() {
          @Override
          public void onBillingSetupFinished(BillingResult result) {
            log("Billing service connected.");
            // Set even when the response is not OK; AdState.billingAvailable is what records
            // whether setup succeeded.
            setupDone = true;
            AdState.billingAvailable = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
            if (null != listener) {
              // The store's code and debug message pass to the listener; a blank message becomes
              // the code alone in IabResult.
              listener.onSetupFinished(new IabResult(result.getResponseCode(), result.getDebugMessage()));
            }
          }

          @Override
          public void onBillingServiceDisconnected() {
            log("Billing service disconnected.");
            // Only the flag changes here; nothing reconnects.
            setupDone = false;
          }
        });
  }

  public interface OnQueryInventoryListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  /**
   * Asks the client for owned one-time products, fills the given inventory and then calls the
   * listener with the store's result, whatever its code. It does not check setupDone.
   */
  public void queryInventoryAsync(
      final Inventory inventory, final OnQueryInventoryListener listener) {
    QueryPurchasesParams queryPurchasesParams =
        QueryPurchasesParams.newBuilder().setProductType("inapp").build();

    billingClient.queryPurchasesAsync(
        queryPurchasesParams,
        (result, purchases) -> {
          log(
              "Got purchases: "
                  + purchases
                  + " result: "
                  + result.getResponseCode()
                  + " "
                  + result.getDebugMessage());
          // Only PURCHASED entries count, so pending ones are left out; a purchase holding several
          // products adds one entry per product id, and Inventory keeps the last entry for a
          // repeated id.
          for (com.android.billingclient.api.Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
              for (String skuId : purchase.getProducts()) {
                VerifiedPurchase apiProduct =
                    new VerifiedPurchase(
                        PurchaseState.PURCHASED,
                        skuId,
                        purchase.getOrderId(),
                        purchase.getPurchaseTime(),
                        purchase.getDeveloperPayload());
                apiProduct.signature = purchase.getSignature();
                apiProduct.signedData = purchase.getOriginalJson();
                apiProduct.token = purchase.getPurchaseToken();
                apiProduct.verified = true;
                inventory.addPurchase(apiProduct);
              }
            }
          }
          // Reached after the loop for every response code, with the same inventory object that
          // was passed in.
          listener.onQueryInventoryFinished(new IabResult(result), inventory);
        });
  }

  public interface OnPurchaseFinishedListener {
    void onPurchaseFinished(IabResult result, Purchase purchase);
  }

  public void enableDebugLogging(boolean enable) {
    debugLogging = enable;
  }

  /**
   * Buys a product: asks the store for its details, then starts the store's purchase flow for the
   * account. The answer comes to the listener, from onPurchasesUpdated or at once when the product
   * is not for sale or the flow cannot start.
   */
  public void launchPurchaseFlow(final Activity activity, final String sku, int requestCode,
      final OnPurchaseFinishedListener listener, final String account, boolean subs) {
    // Product details are fetched over the open connection, so this fails before any query when
    // setup has not finished.
    if (!setupDone) throw new IllegalStateException("IAB helper is not set up.");
    // requestCode is only logged; nothing else in the flow uses it.
    log("Launching buy intent for " + sku + ". Request code: " + requestCode);
    QueryProductDetailsParams.Product product =
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku)
            .setProductType(subs ? "subs" : "inapp")
            .build();
    billingClient.queryProductDetailsAsync(
        QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
        (result, details) -> {
          // A failed query and an empty result both report ITEM_UNAVAILABLE with the sku in the
          // message, so the store's own code is not passed on.
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
            listener.onPurchaseFinished(
                new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product not found: " + sku), null);
            return;
          }
          BillingFlowParams params =
              BillingFlowParams.newBuilder()
                  .setProductDetailsParamsList(Collections.singletonList(
                      BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build()))
                  .setObfuscatedAccountId(account)
                  .build();
          // Stored before launching so onPurchasesUpdated can find them; a later launch overwrites
          // both, and only the latest listener is answered.
          purchasingSku = sku;
          purchaseListener = listener;
          BillingResult launched = billingClient.launchBillingFlow(activity, params);
          if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // The listener is cleared so a later update cannot answer it a second time, and it is
            // told here with the launch result.
            purchaseListener = null;
            listener.onPurchaseFinished(new IabResult(launched), null);
          }
        });
  }

  /** The store reports the purchase through onPurchasesUpdated, not an activity result. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  /** Names a response code of the store (0 and up) or of this helper (from -1001 down). */
  public static String describeResponse(int code) {
    // Entry n stands for store code n, for example 7 gives "7:Item Already Owned".
    String[] store = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
        + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    // Entry n stands for code -1000 - n: -1003 gives index 3, "-1003:Purchase signature
    // verification failed".
    String[] helper = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
        + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
        + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
        + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
    if (code <= -1000) {
      int index = -1000 - code;
      // Past the table, such as -1011 with index 11, the code gets the generic helper error text.
      return index < helper.length ? helper[index] : code + ":Unknown IAB Helper Error";
    }
    // Negative codes above -1000 and codes past 8 get "code:Unknown", such as -1 giving
    // "-1:Unknown".
    return code >= 0 && code < store.length ? store[code] : code + ":Unknown";
  }

  private void log(String message) {
    if (debugLogging) {
      DebugLog.debug("Billing.IabHelper", message);
    }
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    log("onPurchasesUpdated: " + purchases);
    // Purchase JSON and signatures are logged only for an OK result that came with a list.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        log("Purchase data: " + purchase.getOriginalJson());
        log("Data signature: " + purchase.getSignature());
      }
    }
    // The listener is taken and cleared before it is called, so each launch is answered at most
    // once and later updates are only logged.
    OnPurchaseFinishedListener listener = purchaseListener;
    purchaseListener = null;
    if (listener != null) {
      Purchase bought = null;
      if (purchases != null) {
        for (Purchase purchase : purchases) {
          // When several purchases hold the sku, the last one in the list wins.
          if (purchase.getProducts().contains(purchasingSku)) {
            bought = purchase;
          }
        }
      }
      // OK without a matching purchase reports helper code -1006; every other case passes the
      // store's result on, with a null purchase when none matched.
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && bought == null) {
        listener.onPurchaseFinished(new IabResult(-1006, "Unknown purchase response"), null);
      } else {
        listener.onPurchaseFinished(new IabResult(billingResult), bought);
      }
    }
  }
}
