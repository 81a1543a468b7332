/*
 * Keeps verified orders in memory, keyed by order id, and persists them to the private app file
 * "orders" as one line of gzip-compressed UTF-8 JSON holding the device id, a count, a version and
 * the order list. loadOrders replaces the map only when the file parses, the count matches and the
 * device id agrees; otherwise it returns a RestoreCode naming the problem. updateOrder changes the
 * map and saveOrders writes it back, so callers update first and then save. Every method that
 * touches the map is synchronized on the instance.
 */
package app.billing;

import android.content.Context;

import app.settings.DebugLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStorage {
    private final Context context;

    private String deviceId;

    /**
     * Raw map of VerifiedPurchase values keyed by orderId; a successful load swaps in a new map
     * rather than filling this one.
     */
    private Map orders = new HashMap<String, VerifiedPurchase>();

    /**
     * Set by any failed load other than a missing file, and cleared by updateOrder when a
     * NO_ORDERS purchase empties a non-empty map. PurchaseStore reads it to decide how a NO_ORDERS
     * result is reported.
     */
    private boolean loadError;

    public synchronized int getOrderCount() {
        return orders.size();
    }

    /**
     * Есть ли ошибки загрузки.
     */
    public boolean hasLoadError() {
        return loadError;
    }

    public OrderStorage(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    public synchronized RestoreCode loadOrders() {
        InputStream is = null;
        try {
            is = new GZIPInputStream(context.openFileInput("orders"));
            Map orderMap = new HashMap<String, VerifiedPurchase>();
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8));
            // The whole file is one line, so only the first line is read; an empty or malformed
            // file makes the JSON parse throw, which ends in FORMAT_ERROR.
            String buffer = br.readLine();
            JSONObject json = new JSONObject(buffer);
            String storedDeviceId = json.getString("deviceId");
            int count = json.getInt("count");
            JSONArray orderList = json.getJSONArray("orders");
            for (int i = 0; i < orderList.length(); i++) {
                json = orderList.getJSONObject(i);
                VerifiedPurchase purchase = new VerifiedPurchase();
                purchase.orderId = json.getString("orderId");
                purchase.productId = json.getString("productId");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // caught as a RuntimeException and returns FORMAT_ERROR.
                purchase.purchaseState = PurchaseState.valueOf(json.getString("purchaseState"));
                purchase.purchaseTime = json.getLong("purchaseTime");
                // Token and payload may be absent (optString gives an empty string); every other
                // field is required, and getString or getBoolean throws JSONException when one is
                // missing.
                purchase.token = json.optString("token");
                purchase.payload = json.optString("payload");
                purchase.reported = json.getBoolean("reported");
                purchase.signedData = json.getString("signedData");
                purchase.signature = json.getString("signature");
                // Мы всегда сохраняем недействительные заказы, но не загружаем их.
                if (purchase.purchaseState == PurchaseState.PURCHASED) {
                    orderMap.put(purchase.orderId, purchase);
                } else {
                    // Находится недопустимый объект
                    count--;
                }
            }
            // Проверка числа записей
            if (count != orderMap.size()) {
                // The saved count covers every written order and is lowered once per skipped
                // non-PURCHASED one, so it must equal the map size. For example, count 3 with one
                // UNSPECIFIED entry becomes 2 and needs 2 stored entries. Duplicate order ids
                // collapse in the map and also break the match.
                DebugLog.info("Billing.Orders", "Wrong count: " + count);
                loadError = true;
                return RestoreCode.BAD_FORMAT;
            }
            // Проверка deviceId
            if (count > 0 && !storedDeviceId.equals(deviceId)) {
                // The device id is compared only when orders exist, so an empty order list saved
                // under another id still loads cleanly.
                DebugLog.info("Billing.Orders", "Wrong deviceId: " + storedDeviceId);
                loadError = true;
                // Состояние не загружено
                return RestoreCode.CHANGED_DEVICE_ID;
            }
            DebugLog.info("Billing.Orders", "Loaded orders: " + count);
            // The map is replaced only after both checks pass; every error return keeps the
            // previous in-memory map.
            orders = orderMap;
            // Состояние загружено без ошибок
            return null;
        } catch (FileNotFoundException e) {
            // Нет сохраненных данных
            return RestoreCode.NOT_FOUND;
        } catch (IOException e) {
            // FileNotFoundException is a subclass of IOException and is caught first, so only
            // other read failures land here; a missing file returns NOT_FOUND without setting
            // loadError.
            DebugLog.warn("Billing.Orders", e.toString(), e);
            loadError = true;
            return RestoreCode.READ_ERROR;
        } catch (JSONException | RuntimeException e) {
            DebugLog.warn("Billing.Orders", e.toString(), e);
            loadError = true;
            // Неправильный формат файла
            return RestoreCode.FORMAT_ERROR;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                // ничего не надо делать, отпускаем ресурсы
            }
        }
    }

    /**
     * Writes the whole current map and replaces the file. The count is the map size, and entries
     * of any state are written; loadOrders later skips the non-PURCHASED ones while lowering the
     * count to match.
     */
    public synchronized boolean saveOrders() {
        Map oldOrders = orders;
        int count = oldOrders.size();
        OutputStream os = null;
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", deviceId);
            json.put("count", count);
            json.put("version", 1);
            JSONArray array = new JSONArray();
            for (VerifiedPurchase purchase : (Iterable<VerifiedPurchase>) oldOrders.values()) {
                JSONObject object = new JSONObject();
                object.put("orderId", purchase.orderId);
                object.put("productId", purchase.productId);
                object.put("purchaseState", purchase.purchaseState.toString());
                object.put("purchaseTime", purchase.purchaseTime);
                object.put("token", purchase.token);
                object.put("payload", purchase.payload);
                object.put("reported", purchase.reported);
                object.put("signedData", purchase.signedData);
                object.put("signature", purchase.signature);
                array.put(object);
            }
            json.put("orders", array);
            // The JSON is fully built before the file is opened, so a JSONException leaves the
            // previous file untouched.
            String buffer = json.toString();
            os = new GZIPOutputStream(context.openFileOutput("orders", Context.MODE_PRIVATE));
            os.write(buffer.getBytes(StandardCharsets.UTF_8));
            // The gzip trailer is written only when the stream is closed in finally; flush alone
            // does not complete the file.
            os.flush();
            DebugLog.info("Billing.Orders", "Saved orders: " + count);
            return true;
        } catch (IOException | JSONException e) {
            DebugLog.warn("Billing.Orders", e.toString(), e);
            loadError = false;
            return false;

        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                // ничего не надо делать, отпускаем ресурсы
            }
        }
    }

    /**
     * Affects only later saves and loads; orders already in memory are not rechecked.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Обновляет заказ, вернется true, если заказ неизвестен или статус изменился
     */
    public synchronized boolean updateOrder(VerifiedPurchase purchase) {
        // NO_ORDERS clears every stored order and returns true only when there was something to
        // clear.
        if (purchase.purchaseState == PurchaseState.NO_ORDERS) {
            // очистить все заказы
            if (orders.size() > 0) {
                orders.clear();
                loadError = false;
                return true;
            }
            return false;
        }
        VerifiedPurchase old = (VerifiedPurchase) orders.get(purchase.orderId);
        boolean newOrder;
        // True for an unknown order id or a changed state or time. When neither changed, the old
        // reported flag is carried onto the new object so the stored record keeps it.
        if (old == null || old.purchaseState != purchase.purchaseState
                || old.purchaseTime != purchase.purchaseTime) {
            newOrder = true;
        } else {
            // Состояние статуса не изменилось
            newOrder = false;
            // Перенос reported
            purchase.reported = old.reported;
        }
        // The incoming object replaces the stored one in both cases.
        orders.put(purchase.orderId, purchase);
        return newOrder;
    }

}
