/*
 * Mutable record of one order, filled from billing, stored by OrderStorage and passed to
 * PurchaseStore; its fields are public and set directly.
 */
package app.billing;

public class VerifiedPurchase {

    public PurchaseState purchaseState;
    public String productId;
    public String orderId;
    public long purchaseTime;
    public String payload;

    public String signedData;
    // Подпись
    public String signature;
    /**
     * Copied from the stored order by OrderStorage.updateOrder when state and time are unchanged.
     */
    public boolean reported;
    /**
     * Подтверждено
     */
    public boolean verified;

    public String token;
    /**
     * Ошибка при проверке покупки.
     */
    public String error;

    public VerifiedPurchase() {
    }

    @Override
    public String toString() {
        return "VerifiedPurchase [purchaseState=" + purchaseState
                + ", productId=" + productId + ", orderId=" + orderId
                + ", purchaseTime=" + purchaseTime + ", payload=" + payload
                + ", signedData=" + signedData + ", signature=" + signature
                + ", reported=" + reported + ", verified=" + verified
                + ", token=" + token + ", error=" + error + "]";
    }

    /**
     * Sets only these five fields; verified, reported, token, signature fields and error keep
     * their defaults.
     */
    public VerifiedPurchase(PurchaseState purchaseState, String productId, String orderId,
                            long purchaseTime, String payload) {
        super();
        this.purchaseState = purchaseState;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.payload = payload;
    }
}
