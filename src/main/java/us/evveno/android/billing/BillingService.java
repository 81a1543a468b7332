package us.evveno.android.billing;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import app.billing.PurchaseState;
import app.billing.RestoreCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread. Each intent
 * becomes one request that waits until the market billing service is bound.
 */
public class BillingService extends IntentService implements ServiceConnection {
    
    /**
     * Static, so it is shared by every instance. It is set and cleared only under lock by the
     * connection callbacks.
     */
    static IMarketBillingService service;    
    /**
     * Keyed by request id. Lookups use an autoboxed long, so entries must be stored under Long
     * keys to be found.
     */
    static HashMap pendingRequests = new HashMap();
        
    private final Object lock = new Object();

    /**
     * Base constructor
     */
    public BillingService() {
        super("Billing");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // The start id is always -1 here.
        BillingRequest request = createRequest(intent, -1);
        
        if (request != null) {
        	boolean success = true;
        	boolean bound = true;
            int tries = 0;
            int maxTries = 2;
            
            while (bound && success && tries < maxTries) {
            	synchronized (lock) {
            		// Waits until onServiceConnected sets service. A disconnect or crash resets it
            		// to null and wakes this thread, so the loop binds again.
            		while (bound && service == null) {
	                    bound = bindMarketService();
	                    
	                    if (bound) {
	                        try {
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	                    } else {
	                        // If binding fails, the request is told the service is unavailable and
	                        // the intent is dropped.
	                        request.onServiceUnavailable();
	                        return;
	                    }	                    
            		}
            	}
            	
                success = request.run();
                tries++;
            }
        }
    }

    /**
     * Create a Billing Request based on the intent received.
     * 
     * @param intent the received intent
     * @param startId service start identifier
     * @return a new Billing Request for the intent
     */
    private BillingRequest createRequest(final Intent intent, final int startId) {
        // An unknown or null action yields no request, and the intent is ignored.
        final String action = intent.getAction();
        
        BillingRequest bk = null;
        
        if ("us.evveno.android.CONFIRM_NOTIFICATION".equals(action)) {
            String[] confirmNotifyIds = intent.getStringArrayExtra(
            		"notification_id");
            bk = createConfirmRequest(startId, confirmNotifyIds);
        } else if ("us.evveno.android.GET_PURCHASE_INFORMATION".equals(action)) {
            String infoNotifyId = intent.getStringExtra(
                    "notification_id");
            bk = createInfoRequest(startId, new String[] { infoNotifyId });
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra(
                    "inapp_signed_data");
            String signature = intent.getStringExtra(
                    "inapp_signature");
            bk = createPurchaseStateRequest(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request id becomes -1, which matches no pending request.
            long requestId = intent.getLongExtra(
            	"request_id", -1);
            // A missing response code counts as RESULT_ERROR.
            bk = handleResponse(requestId, ResponseCode.fromInt(
            		intent.getIntExtra("response_code", 
            		ResponseCode.RESULT_ERROR.ordinal())));            
        } else if ("us.evveno.android.RESTORE_TRANSACTIONS".equals(action)) {
            RestoreCode restoreCode = (RestoreCode) intent.getSerializableExtra(
                    "restore_code");
            bk = createRestoreRequest(startId, restoreCode);
        } else if ("us.evveno.android.CHECK_BILLING".equals(action)) {
            bk = createCheckBillingRequest();
        } else if ("us.evveno.android.REQUEST_PURCHASE".equals(action)) {
            String itemId = intent.getStringExtra(
            	"ITEM_ID");
            String payload = intent.getStringExtra(
            	"DEVELOPER_PAYLOAD");
            bk = createPurchaseRequest(itemId, payload);
        }
         
        return bk;
    }
    
    /**
     * Bind to the MarketBillingService
     * @return true if successful, false otherwise.
     */
    private boolean bindMarketService() {
        boolean bindResult;
        
        try {
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
            // Android 5 and later bind only explicit service intents: the market's package.
            intent.setPackage("com.android.vending");
            // BIND_AUTO_CREATE starts the service if needed. A SecurityException is caught below
            // and treated as a failed bind.
            bindResult = bindService(intent, this, BIND_AUTO_CREATE);

            if (bindResult) {
                return true;
            } else {
                Log.e("Billing.Service", "Could not bind to service.");
            }
        } catch (SecurityException e) {
            Log.e("Billing.Service", "Security exception: " + e);
        }

        return false;
    }

    /**
     * Create an billing request to verify whether in-app billing 
     * is supported.
     * 
     * @return Billing Request used for checking whether in-app billing is
     * supported.
     */
    private BillingRequest createCheckBillingRequest() {
        return new CheckBillingRequest(this);
    }
    
    /**
     * Create a purchase request for the given item and an optional 
     * developer payload.
     * 
     * @param itemId item to be purchased
     * @param payload an optional developer payload
     * @return Billing Request to purchase an item.
     */
    private BillingRequest createPurchaseRequest(
            final String itemId, final String payload) {
        return new PurchaseRequest(this, itemId, payload);
    }

    /**
     * Create a billing request for restoring transactions.
     * 
     * @param startId service start identifier
     * @param restoreCode restore code passed with the intent
     * @return Billing Request to restore transactions.
     */
    private BillingRequest createRestoreRequest(
            final int startId, final RestoreCode restoreCode) {
        return new RestoreRequest(this, startId, restoreCode);
    }
    
    /**
     * Create a billing request to confirm the given notifications.
     * 
     * @param startId service start identifier
     * @param notifyIds notification Ids to confirm
     * @return Billing Request to confirm the notifications.
     */
    private BillingRequest createConfirmRequest(
            final int startId, final String[] notifyIds) {
        return new ConfirmRequest(this, startId, notifyIds);
    }

    /**
     * Creates a billing request to retrieve purchase information for
     * the given notifications.
     * 
     * @param startId service start identifier
     * @param notifyIds a list of notification Ids to retrieve info on.
     * @return Billing Request to retrieve purchase information
     * using the notifyIds.
     */
    private BillingRequest createInfoRequest(
            final int startId, final String[] notifyIds) {
        return new InfoRequest(this, startId, notifyIds);
    }

    /**
     * Update purchase state based on the given signed data and signature,
     * and create a request to confirm the received notifications.
     * 
     * @param startId service start identifier
     * @param signedData data used for verification
     * @param signature signature used for verification
     * @return Billing Request to confirm the notifications, or null.
     */
    private BillingRequest createPurchaseStateRequest(
            final int startId, final String signedData,
            final String signature) {
        BillingRequest bk = null;
        // When the parser returns null, nothing is updated and no confirmation is sent.
        List orderList = PurchaseParser.parse(signedData, signature);
                
        if (orderList != null) {
            List notifyList = new ArrayList();
            
            Iterator it = orderList.iterator();
            Order latestEntry = null;
            long latestPurchaseTime = -1;

            Order entry;
            
            while (it.hasNext()) {
                entry = (Order) it.next();
                
                if (entry.notificationId != null) {
                    notifyList.add(entry.notificationId);
                }
                
                // An order whose status text contains "offline" is chosen at once, and the scan
                // stops, so notification ids of later orders are not collected. Otherwise the
                // latest purchaseTime wins, with ties keeping the earlier order. Example: times 5,
                // 9, 7 pick the order with 9.
                if (entry.statusText.contains("offline")) {
                    latestEntry = entry;
                    break;
                } else if (entry.purchaseTime > latestPurchaseTime) {
                    latestPurchaseTime = entry.purchaseTime;
                    latestEntry = entry;
                }
            }
            
            // An empty list still updates purchases, using a placeholder order with NO_ORDERS.
            if (latestEntry == null) {
                latestEntry = new Order();
                latestEntry.status = PurchaseState.NO_ORDERS;
            }
            
            // A confirmation is created only when the update returns true and at least one
            // notification id was seen; otherwise null is returned.
            if (Purchases.update(this, latestEntry) && !notifyList.isEmpty()) {
                String[] notifyIds = (String[]) notifyList.toArray(
                        new String[notifyList.size()]);
                bk = createConfirmRequest(startId, notifyIds);
            }
        }
            
        return bk;
    }
    
    /**
     * Handle a Market response code for the request.
     * 
     * @param requestId the request Id from Market for the BillingRequest
     * @param response the result from sending the BillingRequest
     */
    private BillingRequest handleResponse(final long requestId, final ResponseCode response) {
        // The entry is removed even if no request was found. Null is returned so onHandleIntent
        // runs nothing further.
        BillingRequest request = (BillingRequest) pendingRequests.get(requestId);

        if (request != null) {
            request.responseReceived(response);
        }
        
        pendingRequests.remove(requestId);

        return null;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder boundService) {
        synchronized (lock) {
            service = IMarketBillingService.Stub.asInterface(boundService);
            // Wakes the handler thread waiting in onHandleIntent.
            lock.notifyAll();
        }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w("Billing.Service", "Billing service disconnected");
        synchronized (lock) {
            service = null;
            lock.notifyAll();
        }
    }
    
    /** 
     * Remote billing service crashed.
     */
    protected void onServiceCrashed(RemoteException e) {
        Log.w("Billing.Service", "Remote billing service crashed", e);
        synchronized (lock) {
            service = null;
            lock.notifyAll();
        }
    }

    /**
     * Unbind from the MarketBillingService.
     */
    public void unbindMarketService() {
        try {
            // unbindService throws IllegalArgumentException when nothing is bound.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // Ignored: the service is not bound.
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds when the service is destroyed.
        unbindMarketService();
        super.onDestroy();
    }
}
