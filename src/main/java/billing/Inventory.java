package billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.billing.VerifiedPurchase;

/**
 * Holds verified purchases keyed by product id.
 */
public class Inventory {
  private final Map<String, VerifiedPurchase> purchaseMap = new HashMap<>();

  void addPurchase(VerifiedPurchase p) {
    purchaseMap.put(p.productId, p);
  }

  /**
   * Returns all held purchases.
   *
   * @return A new list with the purchases.
   */
  public List<VerifiedPurchase> getAllPurchases() {
    return new ArrayList<>(purchaseMap.values());
  }
}
