/*
 * Sends in-app purchase data to Google Analytics through EasyTracker. Each method first asks
 * ApiClient for the product's price asynchronously. Only in the callback, once a price arrives
 * without error, does it send a transaction hit followed by an item hit. Both hits share a fresh
 * UUID as transaction id, which ties the item to its transaction. Nothing is sent when the
 * response is null or carries an error.
 */
package si.pelmetra.diet2go.util;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.ProductPrice;
import si.pelmetra.diet2go.util.billing.Purchase;
import si.pelmetra.diet2go.util.billing.SkuDetails;

public class Analytics {
    /**
     * Issues the price request for the given SKU with a callback that does nothing, so the
     * response is not used.
     */
    public static void track_appsflyer(Context context, String sku) {
        ApiClient client = new ApiClient(context);
        client.get_pro_price(sku, new AjaxCallback<ProductPrice>() {
            @Override
            public void callback(String url, ProductPrice resp, AjaxStatus status) {

            }
        });

    }

    /**
     * The revenue reported is the price the server returns for the SKU; the SkuDetails supplies
     * only the title and the SKU. Context and product are final because the asynchronous callback
     * uses them after this method has returned.
     */
    public static void purchase_pro(final Context context, Purchase purchase, final SkuDetails product) {
        ApiClient client = new ApiClient(context);
        client.get_pro_price(product.getSku(), new AjaxCallback<ProductPrice>() {
            @Override
            public void callback(String url, ProductPrice resp, AjaxStatus status) {
                if (resp != null && !resp.hasError()) {

                    // A new id for each purchase keeps separate purchases from merging into one
                    // transaction.
                    String id = Utilities.getUUID();
                    double price = resp.data.price;
                    EasyTracker easyTracker = EasyTracker.getInstance(context);

                    // Tax and shipping are always zero and the currency is fixed to USD, so the
                    // revenue equals the fetched price.
                    easyTracker.send(MapBuilder.createTransaction(id, // (String) Transaction ID
                            "In-app Store",   // (String) Affiliation
                            price,   // (Double) Order revenue
                            0.0,       // (Double) Tax
                            0.0,                          // (Double) Shipping
                            "USD")           // (String) Currency code
                            .build()
                    );

                    // Quantity 1 at the same price, so the item total matches the transaction
                    // revenue.
                    easyTracker.send(MapBuilder.createItem(id, // (String) Transaction ID
                            product.getTitle(), // (String) Item name
                            product.getSku(),     // (String) SKU/code
                            "PRO",          // (String) Product category
                            price,    // (Double) Product price
                            1L,               // (Long) Product quantity
                            "USD")                       // (String) Currency code
                            .build()
                    );
                }
            }
        });

    }

    /**
     * Same flow as purchase_pro, but the price request takes no SKU and the item category is
     * "YUM".
     */
    public static void purchase_yum(final Context context, Purchase purchase, final SkuDetails product) {
        ApiClient client = new ApiClient(context);
        client.get_yum_price(new AjaxCallback<ProductPrice>() {
            @Override
            public void callback(String url, ProductPrice resp, AjaxStatus status) {
                if (resp != null && !resp.hasError()) {

                    String id = Utilities.getUUID();
                    double price = resp.data.price;
                    EasyTracker easyTracker = EasyTracker.getInstance(context);

                    easyTracker.send(MapBuilder.createTransaction(id, // (String) Transaction ID
                            "In-app Store",   // (String) Affiliation
                            price,   // (Double) Order revenue
                            0.0,       // (Double) Tax
                            0.0,                          // (Double) Shipping
                            "USD")           // (String) Currency code
                            .build()
                    );

                    easyTracker.send(MapBuilder.createItem(id, // (String) Transaction ID
                            product.getTitle(), // (String) Item name
                            product.getSku(),     // (String) SKU/code
                            "YUM",          // (String) Product category
                            price,    // (Double) Product price
                            1L,               // (Long) Product quantity
                            "USD")                       // (String) Currency code
                            .build()
                    );
                }
            }
        });

    }
}
