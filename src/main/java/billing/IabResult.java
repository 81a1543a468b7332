/*
 * Holds a response code and a message built from it, and counts only the store's OK code as
 * success.
 */
package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

public class IabResult {

  private final int responseCode;
  private final String message;

  IabResult(BillingResult billingResult) {
    this(billingResult.getResponseCode(), billingResult.getDebugMessage());
  }

  public int getResponse() {
    return responseCode;
  }

  /** Returns the message with the response code, or the response code alone. */
  public String getMessage() {
    return message;
  }

  public boolean isSuccess() {
    return responseCode == BillingClient.BillingResponseCode.OK;
  }

  @Override
  public String toString() {
    return "IabResult: " + getMessage();
  }

  public IabResult(int responseCode, String message) {
    this.responseCode = responseCode;
    // A null or blank message becomes the code alone, such as "6"; otherwise the code is appended,
    // so (7, "Owned") gives "Owned (responseCode: 7)".
    if (message == null || message.trim().length() == 0) {
      message = String.valueOf(responseCode);
    } else {
      message += " (responseCode: " + responseCode + ")";
    }

    this.message = message;
  }
}
