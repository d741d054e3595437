/*
 * Shows every product in a grid and opens ActivityProductDetails for the tapped one. Each onResume
 * reloads currency and country from preferences, empties the grid and shows a fresh loading
 * dialog. It then starts a thread that takes allProducts when present, or fetches the list through
 * RestClient. The thread posts arg1 1 or 2 to messageHandler, which fills the grid or shows the
 * try-again dialog on the handler's thread.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.network.RestClient;

import unnamed.LoadingDialog;
import unnamed.ProductGridAdapter;

public class ActivityAllProducts extends ActivitySideMenu {

    /**
     * Replaced by the loading thread and read by fillProductGrid only after its message arrives.
     */
    protected ArrayList<Product> products;

    private LoadingDialog productsLoadingDialog;
    private View tryAgainDialog;
    private GridView productGrid;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // Dropped while not visible, before the dialog is dismissed; arg1 1 fills the grid and 2
        // shows the retry dialog.
        public void handleMessage(Message msg) {

            if (visible == false)
                return;

            productsLoadingDialog.dismiss();

            switch (msg.arg1) {
                case 1:
                    fillProductGrid();
                    break;
                case 2:
                    tryAgainDialog.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private void fillProductGrid() {
        // Uses the currency loaded in the latest onResume.
        productGrid.setAdapter(new ProductGridAdapter(this, products, currency));
    }

    public void openProductDetails(String productString) {

        Intent intent = new Intent(this, ActivityProductDetails.class);
        intent.putExtra("product", productString);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickFeatureProducts(View v) {
        startActivity(new Intent(this, ActivityFeaturedProducts.class));
    }

    @Override
    public void onClickOk(View v) {
        if (tryAgainDialog.isShown())
            tryAgainDialog.setVisibility(View.GONE);

        super.onClickOk(v);
    }

    public void onClickSearch(View v) {
    }

    @Override
    public void onClickShoppingCart(View v) {
        startActivity(new Intent(this, ActivityShoppingCart.class));
    }

    public void onClickViewAllProducts(View v) {
        // already on this activity
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_products);



        // With the side menu enabled, either the right menu icon or the left back layout is wired
        // to this activity as its click listener.
        if (PIO.isSideMenuEnabled()) {
            if (PIO.isRightSideMenu()) {
                View imageView_menu_right = findViewById(R.id.imageview_menu_right);
                imageView_menu_right.setOnClickListener(this);
                imageView_menu_right.setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.layout_menu_back).setOnClickListener(this);
                findViewById(R.id.imageview_menu).setVisibility(View.VISIBLE);
            }
        }

        tryAgainDialog = findViewById(R.id.dialog_please_try_again);

        findViewById(R.id.overlay_buttons).setVisibility(View.GONE);

        productGrid = (GridView) findViewById(R.id.gridview_product);

        productGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long arg3) {
                // The product at the tapped position is passed on as its toString form.
                Product p = (Product) productGrid.getAdapter().getItem(position);

                openProductDetails(p.toString());

            }
        });
    }

    @Override
    protected void onResume() {

        currency = Currency.fromJsonString(getAppPreferences().getString(
                "currency", ""));
        country = Country.fromJsonString(getAppPreferences().getString(
                "country", ""));

        // An empty adapter clears the previous grid while the new load runs.
        productGrid.setAdapter(new ProductGridAdapter(this,
                new ArrayList<Product>(), currency));
        // A new dialog is made on every resume, so each background load dismisses its own. The
        // previous one stays open when its load ended while hidden, so it is closed first.
        if (productsLoadingDialog != null)
            productsLoadingDialog.dismiss();
        productsLoadingDialog = new LoadingDialog(this);
        productsLoadingDialog.show();

        // Reset so fillProductGrid never shows a list from an earlier resume if the thread fails.
        products = new ArrayList<Product>();
        new Thread() {
            public void run() {
                Message msg = new Message();
                // Starts as failure, so any of the three caught exceptions reports 2; it becomes 1
                // only after products is assigned.
                msg.arg1 = 2;
                try {
                    // A non-null allProducts is used as is, with no network call.
                    if (allProducts != null) {
                        products = allProducts;
                    } else {
                        products = RestClient.getAllProducts(country.getCode(),
                                currency.getCode(), getLanguageCode(), ActivityAllProducts.this);
                    }
                    msg.arg1 = 1;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                messageHandler.sendMessage(msg);
            }

            ;
        }.start();
        // Called after the load has started.
        super.onResume();
    }
}
