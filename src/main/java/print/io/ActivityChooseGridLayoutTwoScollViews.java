/*
 * Lets the user pick a layout option from a first row of cells and a background from a second row
 * for one product variant, then opens the next customization screen with both choices. The product
 * and variant arrive as JSON strings in the launching intent. Each onResume clears any earlier
 * picks and loads the variant's build info and a display price on a worker thread. It then posts a
 * result code to uiHandler, which fills both rows or shows a retry dialog. The two click listeners
 * turn the chosen build options into CustomizeProduct objects, and openNextStep forwards them once
 * both rows have a selection.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.ConvertedCurrency;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.ImageLoader;
import unnamed.LoadingDialog;

public class ActivityChooseGridLayoutTwoScollViews extends ActivitySideMenu {
    private LoadingDialog progressDialog;
    private TextView step2Text;
    private TextView step3Text;
    private ImageLoader imageLoader;

    private View tryAgainDialog;
    /**
     * Parsed from the "product" extra in onCreate; the worker thread in onResume parses it again
     * and may swap it for the allProducts entry with the same id.
     */
    private Product product = null;
    private ProductVariant productVariant;
    /**
     * Two-decimal amount built on the worker thread and passed through currency.format when the
     * handler shows it.
     */
    private String priceText;

    /**
     * Layout built by a shape tap and serialized into the next intent; reset to null on every
     * resume.
     */
    private CustomizeProduct customizeProduct;
    /**
     * Background built by a background tap, or null when the solid background cell is chosen; sent
     * as an empty string in that case.
     */
    private CustomizeProduct backgroundProduct;

    /**
     * The highlighted cell in each row; openNextStep proceeds only when both are non-null, so
     * choosing the solid background still counts as a background choice.
     */
    private View selectedShapeView;
    private View selectedBackgroundView;

    private LinearLayout firstGrid;
    private LinearLayout secondGrid;

    /**
     * Written by the worker thread and read by the handler and both listeners; the listeners can
     * only fire after the handler has built cells from it.
     */
    private ProductBuildInfoResponse buildInfoResponse;

    /**
     * Options are addressed by the index stored in each cell's tag. Canvas size, background image
     * and design overlay always come from option 0's first space. Only the photo-slot rectangles
     * come from the tapped option. For example, tapping cell 2, whose first space holds one DESIGN
     * and three IMAGE entries, gives three subimages. If option 0 has no DESIGN entry, the cell
     * stays highlighted, but no product is stored and openNextStep is not called.
     */
    private View.OnClickListener shapeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedShapeView != null) {
                selectedShapeView.setBackgroundColor(Color.TRANSPARENT);
            }
            selectedShapeView = view;
            view.setBackgroundResource(R.drawable.bg_blue_phone_type);
            int shapeIndex = (Integer) view.getTag();

            ProductBuildInfo backgroundImageBuildInfo = null;
            ProductBuildInfo designBuildInfo = null;

            ArrayList<ProductBuildInfo> productBuildInfos = buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
            for (int i = 0; i < productBuildInfos.size(); i++) {
                if (productBuildInfos.get(i).getType() == ProductBuildInfoType.DESIGN) {
                    designBuildInfo = productBuildInfos.get(i);
                } else if (productBuildInfos.get(i).getType() == ProductBuildInfoType.IMAGE) {
                    backgroundImageBuildInfo = productBuildInfos.get(i);
                }
            }

        // In step-by-step mode the hidden third step is revealed on the first shape tap, before
        // the design entry is checked.
        if(PIO.isStepByStep()){
            showStepThree();
        }

            CustomizeProduct customizeProduct = null;

            if (designBuildInfo != null) {
                customizeProduct = new CustomizeProduct("ID",
                        designBuildInfo.getWidth(), designBuildInfo.getHeight(),
                        designBuildInfo.getBackgroundImageUrl(), backgroundImageBuildInfo, designBuildInfo);

                ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();

                // Every non-DESIGN entry of the tapped option becomes one subimage, in list order,
                // using its x1, y1, x2 and y2 corners.
                ArrayList<ProductBuildInfo> selectedOptionBuildInfos = buildInfoResponse.getOptions().get(shapeIndex).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
                for (int i = 0; i < selectedOptionBuildInfos.size(); i++) {
                    if (!selectedOptionBuildInfos.get(i).getType().equals(ProductBuildInfoType.DESIGN)) {
                        subimages.add(new CustomizeProductSubimage(selectedOptionBuildInfos.get(i).getX1(),
                                selectedOptionBuildInfos.get(i).getY1(), selectedOptionBuildInfos.get(i).getX2(), selectedOptionBuildInfos.get(i).getY2()));
                    }
                }

                customizeProduct.getOverlays().add(new CustomizeProductOverlay(designBuildInfo.getOverlayImageUrl()));
                // Assigns the field, which the local variable of the same name shadows inside this
                // listener.
                ActivityChooseGridLayoutTwoScollViews.this.customizeProduct = customizeProduct;
                openNextStep();
            }
        }
    };

    /**
     * Builds the background product the same way the shape listener builds its layout, from option
     * 0 plus the tapped option's photo slots. Unlike the shape listener, it calls openNextStep
     * even when no DESIGN entry is found, leaving backgroundProduct as it was.
     */
    private View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedBackgroundView != null) {
                selectedBackgroundView.setBackgroundColor(Color.TRANSPARENT);
            }
            selectedBackgroundView = view;
            view.setBackgroundResource(R.drawable.bg_blue_phone_type);
            int backgroundIndex = (Integer) view.getTag();

            ProductBuildInfo backgroundImageBuildInfo = null;
            ProductBuildInfo designBuildInfo = null;

            // A tag of -1 marks the solid background entry
            if (backgroundIndex > -1) {
                ArrayList<ProductBuildInfo> backgroundProductBuildInfos = buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
                for (int i = 0; i < backgroundProductBuildInfos.size(); i++) {
                    if (backgroundProductBuildInfos.get(i).getType() == ProductBuildInfoType.DESIGN) {
                        designBuildInfo = backgroundProductBuildInfos.get(i);
                    } else if (backgroundProductBuildInfos.get(i).getType() == ProductBuildInfoType.IMAGE) {
                        backgroundImageBuildInfo = backgroundProductBuildInfos.get(i);
                    }
                }

                CustomizeProduct customizeProduct = null;

                if (designBuildInfo != null) {
                    customizeProduct = new CustomizeProduct("ID",
                            designBuildInfo.getWidth(), designBuildInfo.getHeight(),
                            designBuildInfo.getBackgroundImageUrl(), backgroundImageBuildInfo, designBuildInfo);

                    ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();

                    ArrayList<ProductBuildInfo> selectedOptionBuildInfos = buildInfoResponse.getOptions().get(backgroundIndex).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
                    for (int i = 0; i < selectedOptionBuildInfos.size(); i++) {
                        if (!selectedOptionBuildInfos.get(i).getType().equals(ProductBuildInfoType.DESIGN)) {
                            subimages.add(new CustomizeProductSubimage(selectedOptionBuildInfos.get(i).getX1(),
                                    selectedOptionBuildInfos.get(i).getY1(), selectedOptionBuildInfos.get(i).getX2(), selectedOptionBuildInfos.get(i).getY2()));
                        }
                    }

                    customizeProduct.getOverlays().add(new CustomizeProductOverlay(designBuildInfo.getOverlayImageUrl()));
                    backgroundProduct = customizeProduct;
                }
            } else {
                // Clears any background built from an earlier tap, so the next step receives an
                // empty background string.
                backgroundProduct = null;
            }

            openNextStep();
        }
    };

    /**
     * Hides the step-three label, its spacer view and the second row together; showStepThree
     * reverses all three.
     */
    private void hideStepThree() {
        findViewById(R.id.textview_step_3).setVisibility(View.GONE);
        findViewById(R.id.view_dummy_4).setVisibility(View.GONE);
        findViewById(R.id.layout_choose_shape_2).setVisibility(View.GONE);
    }

    private void showStepThree() {
        findViewById(R.id.textview_step_3).setVisibility(View.VISIBLE);
        findViewById(R.id.view_dummy_4).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_choose_shape_2).setVisibility(View.VISIBLE);
    }


    /**
     * Any other request code is left to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 48059 is the request code used by openNextStep. When that step succeeds, this
        // screen reports success to its own caller and closes.
        switch (requestCode) {
        case 48059:
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open coming-soon panel is closed first, and the screen stays; only a second back
        // press leaves.
        if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
            findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
        // Plays a left-to-right slide as this screen closes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickFeatureProducts(View view) {
        startActivity(new Intent(this, ActivityFeaturedProducts.class));
    }

    @Override
    public void onClickHelp(View view) {
        // Both help views are looked up inside the shared help item; the throw-pillow texts
        // replace the canvas texts just set.
        TextView textViewHelp = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
        TextView textViewHelpBold = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);
        if (textViewHelp != null) {
            textViewHelp.setText(getString(R.string.help_text_canvas_choose_options_2));
            textViewHelpBold.setText(getString(R.string.canvas_title));
            if (product.getId() == PublicConstants.ProductIds.THROW_PILLOWS) {
                textViewHelp.setText(getString(R.string.help_product_throw_pillow_3_4));
                textViewHelpBold.setText(getString(R.string.throw_pillow_title));
            }
        }
        findViewById(R.id.item_help).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickOk(View view) {
        // Closes the retry dialog, if shown, before the superclass handles the same button.
        if (tryAgainDialog.isShown()) {
            tryAgainDialog.setVisibility(View.GONE);
        }
        super.onClickOk(view);
    }

    @Override
    public void onClickShoppingCart(View view) {
        startActivity(new Intent(this, ActivityShoppingCart.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_grid_two_scroll_views);
        // Keeps the soft keyboard hidden whenever this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        tryAgainDialog = findViewById(R.id.dialog_please_try_again);
        priceView = (TextView) findViewById(R.id.textview_price);
        step2Text = (TextView) findViewById(R.id.textview_step_2);
        step3Text = (TextView) findViewById(R.id.textview_step_3);

        findViewById(R.id.layout_help).setVisibility(View.GONE);


        // In step-by-step mode the second row and its label start hidden until a shape is tapped.
        if(PIO.isStepByStep()){
            hideStepThree();
        }

        // A malformed product string is only logged, leaving product null and the step labels at
        // their layout defaults.
        String productString = getIntent().getStringExtra("product");
        try {
            product = new Product(new JSONObject(productString));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (product != null) {
            if (product.getId() == PublicConstants.ProductIds.THROW_PILLOWS) {
                step2Text.setText(R.string.step_2_throw_pillow);
                step3Text.setText(R.string.step_3_throw_pillow);
            }
        }

        // Shown here and dismissed by uiHandler only while the screen is visible.
        progressDialog = new LoadingDialog(this);
        progressDialog.show();

        firstGrid = (LinearLayout) findViewById(R.id.linearlayout_choose_shape_1);
        secondGrid = (LinearLayout) findViewById(R.id.linearlayout_choose_shape_2);

        // A variant string that fails to parse is only logged; the SKU read in onResume comes from
        // this object.
        String productVariantString = getIntent().getStringExtra("product_variant");
        try {
            productVariant = new ProductVariant(new JSONObject(productVariantString));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        imageLoader = new ImageLoader(this);
        Log.i("ActivityChooseGridLayout", "\n----------Selected product variant: " + productVariant.toString());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the loader used by every cell image.
        imageLoader.release();
    }


    @Override
    protected void onResume() {
        // Picks are reset before the rows are rebuilt, so openNextStep cannot fire with views from
        // an earlier resume.
        customizeProduct = null;
        backgroundProduct = null;
        selectedBackgroundView = null;
        selectedShapeView = null;

        // Currency and country are reread from the stored preferences on each resume; the currency
        // code decides whether the price below needs conversion.
        currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
        country = Country.fromJsonString(getAppPreferences().getString("country", ""));

        // Runs the network calls off the UI thread and reports only a result code; the loaded data
        // is left in fields for the handler to read.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // 4 = loading failed, 3 = build info loaded
                Message message = new Message();
                message.arg1 = 4;
                try {
                    String productString = getIntent().getStringExtra("product");
                    product = new Product(new JSONObject(productString));
                    // Build info is fetched for the variant's SKU in the current language; this is
                    // the only source of the options shown in both rows.
                    buildInfoResponse = RestClient.getProductBuildInfo(productVariant.getSku(), ActivityChooseGridLayoutTwoScollViews.this, getLanguageCode());

                    try {
                        product = new Product(new JSONObject(productString));
                        // The first entry in allProducts with the same id replaces the parsed
                        // product; if none matches, the parsed one is kept.
                        if (allProducts != null) {
                            for (int i = 0; i < allProducts.size(); i++) {
                                if (allProducts.get(i).getId() == product.getId()) {
                                    product = allProducts.get(i);
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A failed price conversion is logged and rethrown, so the load fails as a
                    // whole.
                    try {
                        String currencyCode = getIntent().getStringExtra("selected_canvas_price_currency_code");
                        // With no source currency, or one equal to the current code ignoring case,
                        // the price is only formatted in the default locale. For example, 24.5
                        // becomes "24.50", or "24,50" where a decimal comma is used.
                        if (currencyCode == null || currencyCode.equalsIgnoreCase(currency.getCode())) {
                            priceText = String.format("%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0));
                        } else {
                            // Locale.US keeps a decimal point in the amount sent for conversion;
                            // the converted price is then reformatted in the default locale.
                            priceText = String.format(Locale.US, "%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0));
                            // The amount is sent as the formatted two-decimal string with a
                            // decimal point, not as the raw double.
                            ConvertedCurrency convertedCurrency = RestClient.convertCurrency(currencyCode, currency.getCode(), priceText, ActivityChooseGridLayoutTwoScollViews.this);
                            priceText = String.format("%.02f", convertedCurrency.getPrice());
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        throw e;
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw e;
                    }

                    // Reached only when build info, product and price loading threw nothing.
                    message.arg1 = 3;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // uiHandler was created on the main thread with the activity, so handleMessage
                // runs there.
                uiHandler.sendMessage(message);
            }
        };

        thread.start();

        // The superclass resume runs after the load has started, so loading overlaps the rest of
        // resume.
        super.onResume();
    }

    /**
     * Only acts while visible; a result that arrives while the screen is hidden is dropped,
     * leaving the dialog up and the rows unbuilt.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (visible) {
                progressDialog.dismiss();
                switch (message.arg1) {
                case 3:
                    setPriceText(currency.format(priceText));

                    LayoutInflater inflater = getLayoutInflater();
                    // Both rows are cleared so that repeated resumes rebuild them instead of
                    // appending duplicates.
                    firstGrid.removeAllViews();
                    secondGrid.removeAllViews();

                    ArrayList<ProductBuildOption> productBuildOptions = buildInfoResponse.getOptions();
                    // One params object with fixed margins is shared by every cell in both rows.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = 10;
                    layoutParams.rightMargin = 10;
                    layoutParams.topMargin = 5;
                    layoutParams.bottomMargin = 5;
                    for (int i = 0; i < productBuildOptions.size(); i++) {
                        View view = inflater.inflate(R.layout.grid_phone_case, null);
                        view.setLayoutParams(layoutParams);

                        ImageView imageView = (ImageView) view.findViewById(R.id.imageview_phone_case);
                        TextView textView = (TextView) view.findViewById(R.id.textview_phone_photos_count);
                        // Stores the cell's progress view as the image view's tag before the image
                        // is requested.
                        imageView.setTag(view.findViewById(R.id.progress));
                        imageLoader.displayImage(productBuildOptions.get(i).getImageUrl(), imageView, R.drawable.icon_iphone, 200);

                        // The design entry is not a photo slot
                        int imagesCount = productBuildOptions.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size();
                        // Only the first DESIGN entry is subtracted. Four entries with one DESIGN
                        // give "3 photos", two give "1 photo", and an empty list gives "0 photo",
                        // since only counts above one take the plural.
                        for (int j = 0; j < productBuildOptions.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size(); j++) {
                            if (productBuildOptions.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getType().equals(ProductBuildInfoType.DESIGN)) {
                                imagesCount--;
                                break;
                            }
                        }
                        if (imagesCount > 1) {
                            textView.setText(imagesCount + " " + getResources().getString(R.string.photos));
                        } else {
                            textView.setText(imagesCount + " " + getResources().getString(R.string.photo));
                        }

                        // The option index stored here is what shapeClickListener reads back to
                        // pick the photo slots.
                        view.setTag(i);
                        view.setOnClickListener(shapeClickListener);
                        firstGrid.addView(view);
                    }

                    // The solid background cell always comes first in the second row; its tag of
                    // -1 makes the background listener clear backgroundProduct. It has a fixed
                    // image, so its progress view is hidden.
                    View view = inflater.inflate(R.layout.grid_phone_case, null);
                    view.setLayoutParams(layoutParams);
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageview_phone_case);
                    TextView textView = (TextView) view.findViewById(R.id.textview_phone_photos_count);
                    view.findViewById(R.id.progress).setVisibility(View.GONE);
                    textView.setText(R.string.solid_background);
                    imageView.setImageResource(R.drawable.throw_pillow_solid);
                    view.setTag(-1);
                    view.setOnClickListener(backgroundClickListener);
                    secondGrid.addView(view);

                    // The second row repeats every option with the same index tags, so options are
                    // addressed by the same indices in both rows.
                    for (int i = 0; i < productBuildOptions.size(); i++) {
                        view = inflater.inflate(R.layout.grid_phone_case, null);
                        view.setLayoutParams(layoutParams);
                        imageView = (ImageView) view.findViewById(R.id.imageview_phone_case);
                        textView = (TextView) view.findViewById(R.id.textview_phone_photos_count);
                        imageView.setTag(view.findViewById(R.id.progress));
                        imageLoader.displayImage(productBuildOptions.get(i).getImageUrl(), imageView, R.drawable.icon_iphone, 200);

                        int imagesCount = productBuildOptions.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size();
                        for (int j = 0; j < productBuildOptions.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size(); j++) {
                            if (productBuildOptions.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getType().equals(ProductBuildInfoType.DESIGN)) {
                                imagesCount--;
                                break;
                            }
                        }
                        if (imagesCount > 1) {
                            textView.setText(imagesCount + " " + getResources().getString(R.string.photos));
                        } else {
                            textView.setText(imagesCount + " " + getResources().getString(R.string.photo));
                        }

                        view.setTag(i);
                        view.setOnClickListener(backgroundClickListener);
                        secondGrid.addView(view);
                    }
                    break;

                case 4:
                    // Shown for any load failure; onClickOk hides it again.
                    tryAgainDialog.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
                }
            }
        }
    };

    // Opens the next step once both a shape and a background have been selected
    private void openNextStep() {
        if (selectedBackgroundView != null && selectedShapeView != null) {

            Intent canvasOptionsIntent = null;
            // An intent is only created for throw pillows; for other products nothing opens.
            if (product.getId() == PublicConstants.ProductIds.THROW_PILLOWS) {
                canvasOptionsIntent = new Intent(ActivityChooseGridLayoutTwoScollViews.this, ActivityCaseColorStyle.class);
                // The next screen receives the variant's price with the current currency code, in
                // the same extras this screen reads for its own price.
                canvasOptionsIntent.putExtra("selected_canvas_price", productVariant.getPriceInfo().getPrice());
                canvasOptionsIntent.putExtra("selected_canvas_price_currency_code", currency.getCode());
            }
            if (canvasOptionsIntent == null) {
                return;
            }
            canvasOptionsIntent.putExtra("product", product.toString());
            canvasOptionsIntent.putExtra("product_variant", productVariant.toString());
            // The layout is always serialized; the background becomes an empty string when the
            // solid background was chosen.
            canvasOptionsIntent.putExtra("customize_product", customizeProduct.toJson().toString());
            String customizeBackgroundString = "";
            if (backgroundProduct != null) {
                customizeBackgroundString = backgroundProduct.toJson().toString();
            }
            canvasOptionsIntent.putExtra("customize_product_background", customizeBackgroundString);

            // The request code matches the case in onActivityResult, so a successful next step
            // also closes this screen with RESULT_OK.
            startActivityForResult(canvasOptionsIntent, 48059);
        }
    }
}
