package us.evveno.android.billing;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import app.billing.PurchaseState;
import app.settings.KeyUtil;

/**
 * Reads the market's signed purchase data into orders. Data whose signature was not made with
 * the app's key, or that cannot be read, gives null.
 */
public class PurchaseParser {
    public static List parse(String signedData, String signature) {
        if (signedData == null || signature == null) {
            return null;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyUtil.getPublicKey());
            verifier.update(signedData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
            JSONObject data = new JSONObject(signedData);
            JSONArray orders = data.optJSONArray("orders");
            List list = new ArrayList();
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject json = orders.getJSONObject(i);
                Order order = new Order();
                order.notificationId = json.optString("notificationId", null);
                order.orderId = json.optString("orderId", null);
                order.statusText = json.optString("productId", "");
                order.purchaseTime = json.optLong("purchaseTime");
                // Market purchase states: 0 purchased, 1 canceled, 2 refunded.
                order.status = json.optInt("purchaseState", -1) == 0 ? PurchaseState.PURCHASED : PurchaseState.UNSPECIFIED;
                list.add(order);
            }
            return list;
        } catch (JSONException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
