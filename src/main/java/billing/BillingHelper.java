package billing;

import android.content.Context;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;

import app.settings.DebugLog;

import java.util.List;

import app.billing.PurchaseState;
import app.billing.VerifiedPurchase;

/**
 * Wraps the billing client: connection setup and queries of owned in-app purchases.
 */
public class BillingHelper implements PurchasesUpdatedListener {

  private BillingClient billingClient;
  private boolean setupDone = false;

  public interface OnSetupFinishedListener {
    void onSetupFinished(IabResult result);
  }

  public BillingHelper() {
    log("IAB helper created.");
  }

  public void dispose() {
    setupDone = false;
    if (billingClient != null) {
      billingClient.endConnection();
      billingClient = null;
    }
  }

  public void startSetup(Context activity, OnSetupFinishedListener listener) {
    if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
    log("Starting in-app billing setup.");
    if (billingClient == null) {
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
            setupDone = true;
            if (null != listener) {
              listener.onSetupFinished(new IabResult(result.getResponseCode(), result.getDebugMessage()));
            }
          }

          @Override
          public void onBillingServiceDisconnected() {
            log("Billing service disconnected.");
            setupDone = false;
          }
        });
  }

  public interface OnQueryInventoryListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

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
          listener.onQueryInventoryFinished(new IabResult(result), inventory);
        });
  }

  private void log(String message) {
    DebugLog.debug("Billing.IabHelper", message);
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    log("onPurchasesUpdated: " + purchases);
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        log("Purchase data: " + purchase.getOriginalJson());
        log("Data signature: " + purchase.getSignature());
      }
    }
  }
}
