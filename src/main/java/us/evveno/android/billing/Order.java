package us.evveno.android.billing;

import app.billing.PurchaseState;

/**
 * One order of the market's signed purchase data. statusText is the product id.
 */
public class Order {
    public String notificationId;
    public String orderId;
    public String statusText = "";
    public long purchaseTime;
    public PurchaseState status;
}
