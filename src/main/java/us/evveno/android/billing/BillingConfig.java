package us.evveno.android.billing;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.security.Signature;

import app.settings.KeyUtil;

/**
 * The older purchase screen's products and the check a new purchase must pass.
 */
public class BillingConfig {
    public static final Validator validator = new Validator();

    /** The store's product id for a product name ("offline" is the no-ads licence). */
    public static String getSku(String name) {
        return "us.evveno.android.no_ads." + name;
    }

    public static class Validator {
        /**
         * A purchase is valid when it is purchased (or, where allowed, pending), names a product
         * of this app and its data carries the store's signature, made with the app's key.
         */
        public boolean validate(Purchase purchase, boolean allowPending) {
            if (purchase == null) {
                return false;
            }
            int state = purchase.getPurchaseState();
            if (state != Purchase.PurchaseState.PURCHASED
                    && !(allowPending && state == Purchase.PurchaseState.PENDING)) {
                return false;
            }
            boolean ours = false;
            for (String product : purchase.getProducts()) {
                ours |= product.startsWith(getSku(""));
            }
            if (!ours || purchase.getSignature() == null) {
                return false;
            }
            try {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(KeyUtil.getPublicKey());
                signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
                return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
            } catch (Exception e) {
                return false;
            }
        }
    }
}
