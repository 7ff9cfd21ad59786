// Stand-in for T store's IAP SDK (SK planet, com.skplanet.dodo.IapPlugin): there is no T store here.
// Payment requests end unpaid (onError). Command requests are answered at once with JSON
// {"result":{"code","message","product":[{"id","name","price","endDate"}]}} from this app's plugin:
// it lists the products a test's own call adds (addProduct) and owns only those a test's own call
// marks owned (addOwnedProduct).
package com.skplanet.dodo;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String code, String message, String detail);
    }

    private static final Map<Context, IapPlugin> plugins = new WeakHashMap<Context, IapPlugin>();

    // product id -> product (id, name, price)
    private final Map<String, JsonObject> products = new LinkedHashMap<String, JsonObject>();
    // product id -> end date ("yyyyMMddHHmmss")
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    // one plugin (and so one set of products) per application
    public static synchronized IapPlugin getPlugin(Context context) {
        Context app = context.getApplicationContext();
        IapPlugin plugin = plugins.get(app);
        if (plugin == null) {
            plugin = new IapPlugin();
            plugins.put(app, plugin);
        }
        return plugin;
    }

    public void addProduct(String id, String name, double price) {
        JsonObject product = new JsonObject();
        product.addProperty("id", id);
        product.addProperty("name", name);
        product.addProperty("price", price);
        products.put(id, product);
    }

    public void addOwnedProduct(String id, String endDate) {
        owned.put(id, endDate);
    }

    public void sendPaymentRequest(String params, RequestCallback callback) {
        callback.onError("-1", "unpaid: no T store payment here", params);
    }

    public void sendCommandRequest(String json, RequestCallback callback) {
        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
        JsonObject param = request.getAsJsonObject("param");
        JsonArray ids = param.getAsJsonArray("product_id");
        String method = request.get("method").getAsString();
        JsonArray answer = new JsonArray();
        String code = "0000";
        String message = "ok";

        if (method.equals("request_product_info")) {
            for (JsonObject product : products.values()) answer.add(product);
        }
        else if (method.equals("request_purchase_history")) {
            for (String id : owned.keySet()) {
                if (ids.size() == 0 || ids.contains(new JsonPrimitive(id))) answer.add(ownedProduct(id));
            }
        }
        else if (method.equals("change_product_properties")) {
            String id = ids.get(0).getAsString();
            if (owned.containsKey(id)) message = param.get("action").getAsString() + " " + id;
            else {
                code = "9100";
                message = id + " is not owned";
            }
        }
        else {
            code = "9000";
            message = "unknown method " + method;
        }

        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        result.add("product", answer);
        JsonObject response = new JsonObject();
        response.add("result", result);
        callback.onResponse(new IapResponse(response.toString()));
    }

    private JsonObject ownedProduct(String id) {
        JsonObject product = products.containsKey(id) ? products.get(id).deepCopy() : new JsonObject();
        product.addProperty("id", id);
        product.addProperty("endDate", owned.get(id));
        return product;
    }
}
