/*
 * Order states; NO_ORDERS stands for no matching purchase found.
 */
package app.billing;

public enum PurchaseState {

    PURCHASED,
    UNSPECIFIED,
    /**
     * Нет ордеров
     */
    NO_ORDERS
}
