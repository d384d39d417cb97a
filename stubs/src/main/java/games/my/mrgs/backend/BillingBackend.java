// Stand-in for the MRGS backend's billing endpoints, registered on an MRGSBackend: receipt checks (BankCheckReceipt)
// and the MyGames products list (finished receipts, BankFinishReceipt, get MRGSBackend's plain answer). A receipt is refused unless its caller
// marked it valid, and a valid one says whether its transaction is validated for the first time;
// the products list answers from the products its caller sets.
package games.my.mrgs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingBackend {
    private final Set<String> validReceipts = ConcurrentHashMap.newKeySet();
    private final Set<String> validatedTransactions = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> myGamesProducts = new ConcurrentHashMap<>();
    private volatile String windowTitle = "";

    public BillingBackend(MRGSBackend backend) {
        backend.addAction("BankCheckReceipt", this::checkReceipt);
        backend.addRest("mygames/products/", this::products);
    }

    /** Receipts of this product (POST transactionIdentifier) or of this transaction (POST transactionId) are valid. */
    public void markValid(String skuOrTransactionId) {
        validReceipts.add(skuOrTransactionId);
    }

    /** The MyGames products the server knows, each with its "productId". */
    public void setMyGamesProducts(String title, JSONObject... products) {
        windowTitle = title;
        myGamesProducts.clear();
        for (JSONObject product : products) {
            myGamesProducts.put(product.optString("productId"), product);
        }
    }

    private Object checkReceipt(MRGSBackend.Request request) throws Exception {
        String sku = request.post.get("transactionIdentifier");
        String transactionId = request.post.get("transactionId");
        if ((sku != null && validReceipts.contains(sku)) || (transactionId != null && validReceipts.contains(transactionId))) {
            return new MRGSBackend.Answer(new JSONObject().put("transactionId", transactionId).put("valid", true),
                    new JSONObject().put("status", 0).put("isFirstClientValidation", validatedTransactions.add(String.valueOf(transactionId))));
        }
        return new MRGSBackend.Error("Receipt is not valid");
    }

    private Object products(MRGSBackend.Request request) throws Exception {
        JSONArray found = new JSONArray();
        for (String pair : request.body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], "UTF-8").equals("productIds[]")) {
                JSONObject product = myGamesProducts.get(URLDecoder.decode(parts[1], "UTF-8"));
                if (product != null) {
                    found.put(product.toString());
                }
            }
        }
        return new JSONObject().put("action", "mygames_products")
                .put("response", new JSONObject().put("products", found).put("windowTitle", windowTitle));
    }
}
