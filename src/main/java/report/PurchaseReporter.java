package report;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import app.billing.OrderStorage;
import app.billing.VerifiedPurchase;
import app.settings.DebugLog;
import app.settings.ParamSink;
import app.settings.RequestParams;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a purchase result with the app's identity and state to the app's server. An accepted
 * report marks the order reported and saves the orders.
 */
public class PurchaseReporter implements Runnable {
    private static final String TAG = "Billing.Report";
    private final Context context;
    private final VerifiedPurchase purchase;
    private final SharedPreferences prefs;
    private final OrderStorage orderStorage;

    public PurchaseReporter(Context context, VerifiedPurchase purchase, SharedPreferences prefs,
                            OrderStorage orderStorage) {
        this.context = context.getApplicationContext();
        this.purchase = purchase;
        this.prefs = prefs;
        this.orderStorage = orderStorage;
    }

    @Override
    public void run() {
        FormBody.Builder form = new FormBody.Builder();
        ParamSink q = ParamSink.fromBuilder(form);
        q.put("orderId", purchase.orderId);
        q.put("productId", purchase.productId);
        q.put("purchaseState", String.valueOf(purchase.purchaseState));
        q.put("purchaseTime", Long.toString(purchase.purchaseTime));
        q.put("token", purchase.token);
        q.put("payload", purchase.payload);
        q.put("signedData", purchase.signedData);
        q.put("signature", purchase.signature);
        q.put("verified", Boolean.toString(purchase.verified));
        q.put("error", purchase.error);
        RequestParams.addIdentity(q, context);
        RequestParams.addState(q, prefs);
        RequestParams.addIntegrity(q);
        RequestParams.addPackageSignatures(q, context);
        RequestParams.addDeviceInfo(q, context);
        Request request = RequestParams.newHeaders()
                .url(RequestParams.prefixUrl("purchase"))
                .post(form.build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            DebugLog.info(TAG, "sent: " + response.code());
            if (response.isSuccessful()) {
                purchase.reported = true;
                orderStorage.saveOrders();
            }
        } catch (IOException e) {
            DebugLog.warn(TAG, "failed: " + e);
        }
    }
}
