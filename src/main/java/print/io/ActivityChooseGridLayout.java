/*
 * Loads a product's build options into a grid and starts the customization flow for the tapped
 * option. onResume shows a loading dialog and calls putProductFromApp on a worker thread. The
 * result goes to a main-thread handler, which calls loadProductOptions; that method parses the
 * intent extras and starts a second worker to fetch build info and work out the price text. The
 * worker sets buildInfoResponse and priceText before posting its message, so the handler reads
 * them only after they are set. A grid tap builds a CustomizeProduct from the build info and opens
 * the next screen for a result, and a RESULT_OK from it closes this screen too.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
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
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.BuildOptionAdapter;
import unnamed.LoadingDialog;

public class ActivityChooseGridLayout
  extends ActivitySideMenu
{
  /**
   * Created in the constructor, on the main thread where Android constructs activities. Both
   * worker threads post to it, so views are touched only on that thread.
   */
  private Handler handler;
  private GridView gridView;
  private BuildOptionAdapter productAdapter;
  private View tryAgainDialog;
  private LoadingDialog progressDialog;
  private ProductVariant productVariant;
  private Product product;
  /**
   * Written by the options worker before its arg1 3 message, then read on the main thread by the
   * handler and by grid taps.
   */
  private ProductBuildInfoResponse buildInfoResponse;
  private TextView stepTextView;
  /**
   * Two-decimal price string, already converted to the current currency when the codes differ; the
   * handler passes it to currency.format.
   */
  private String priceText;
  
  public ActivityChooseGridLayout()
  {
    this.product = null;
    this.handler = new Handler()
    {
      public void handleMessage(Message msg)
      {
        // Messages that arrive while visible is false are dropped whole, and the loading dialog is
        // left as it is.
        if (ActivityChooseGridLayout.this.visible)
        {
          ActivityChooseGridLayout.this.progressDialog.dismiss();
          // what 5: product data is ready; otherwise arg1 3 = options loaded, 4 = loading failed
          if (msg.what == 5)
          {
            ActivityChooseGridLayout.this.loadProductOptions();
          }
          else
          {
            // Any other arg1 value only dismisses the dialog.
            switch (msg.arg1)
            {
            case 4: 
              ActivityChooseGridLayout.this.tryAgainDialog.setVisibility(View.VISIBLE);
              break;
            case 3: 
              ActivityChooseGridLayout.this.setPriceText(ActivityChooseGridLayout.this.currency.format(ActivityChooseGridLayout.this.priceText));
              
              // A new adapter is built on each successful load, so a reload after a later resume
              // replaces the grid contents instead of adding to them.
              ActivityChooseGridLayout.this.productAdapter = new BuildOptionAdapter(ActivityChooseGridLayout.this, ActivityChooseGridLayout.this.buildInfoResponse.getOptions());
              ActivityChooseGridLayout.this.gridView.setAdapter(ActivityChooseGridLayout.this.productAdapter);
            }
          }
        }
      }
    };
  }
  
  /**
   * Runs on the main thread from the handler. It parses the product and variant extras, sets the
   * step label and reloads currency and country from preferences. It then starts a worker whose
   * result comes back as an arg1 3 or 4 message.
   */
  protected void loadProductOptions()
  {
    String productString = getIntent().getStringExtra("product");
    try
    {
      // A parse failure is only logged; product keeps whatever it held before, and the step label
      // below is left alone.
      this.product = new Product(new JSONObject(productString));
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    if (this.product != null)
    {
      // Three groups of ids pick the step label; an id in no group keeps the layout's own text.
      if ((this.product.getId() == PublicConstants.ProductIds.ACRYLIC_PRINTS) || (this.product.getId() == 42) || (this.product.getId() == PublicConstants.ProductIds.WOOD_PRINTS))
      {
        this.stepTextView.setText(R.string.step_3_acrylic);
      }
      else if ((this.product.getId() == PublicConstants.ProductIds.SHOWER_CURTAINS) || (this.product.getId() == PublicConstants.ProductIds.BEACH_BAGS) || (this.product.getId() == 62))
      {
        this.stepTextView.setText(R.string.step_1_design);
      }
      else if ((this.product.getId() == PublicConstants.ProductIds.THROW_PILLOWS) || (this.product.getId() == 47))
      {
        this.stepTextView.setText(R.string.step_2);
      }
    }
    String productVariantString = getIntent().getStringExtra("product_variant");
    try
    {
      this.productVariant = new ProductVariant(new JSONObject(productVariantString));
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    // Read again on every load, so a currency changed elsewhere takes effect after the next
    // resume.
    this.currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
    this.country = Country.fromJsonString(getAppPreferences().getString("country", ""));
    
    new Thread()
    {
      public void run()
      {
        String selectedPriceCurrencyCode = null;
        
        Message msg = new Message();
        msg.arg1 = 4;
        try
        {
          String productString = ActivityChooseGridLayout.this.getIntent().getStringExtra("product");
          ActivityChooseGridLayout.this.product = new Product(new JSONObject(productString));
          
          // Uses productVariant set on the main thread just before this thread started; the
          // network call runs here so it stays off the UI thread.
          ActivityChooseGridLayout.this.buildInfoResponse = RestClient.getProductBuildInfo(ActivityChooseGridLayout.this.productVariant.getSku(), ActivityChooseGridLayout.this, ActivityChooseGridLayout.this.getLanguageCode());
          try
          {
            ActivityChooseGridLayout.this.product = new Product(new JSONObject(productString));
            // The parsed product is swapped for the first entry in allProducts with the same id.
            // If the list is null or nothing matches, the parsed copy stays.
            if (ActivityChooseGridLayout.this.allProducts != null) {
              for (int i = 0; i < ActivityChooseGridLayout.this.allProducts.size(); i++) {
                if (ActivityChooseGridLayout.this.allProducts.get(i).getId() == ActivityChooseGridLayout.this.product.getId())
                {
                  ActivityChooseGridLayout.this.product = ActivityChooseGridLayout.this.allProducts.get(i);
                  break;
                }
              }
            }
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
          selectedPriceCurrencyCode = ActivityChooseGridLayout.this.getIntent().getStringExtra("selected_canvas_price_currency_code");
          // Conversion runs only when a source code came with the intent and differs from the
          // current code, ignoring case; for example "USD" against "usd" skips it.
          if ((selectedPriceCurrencyCode != null) && (!selectedPriceCurrencyCode.equalsIgnoreCase(ActivityChooseGridLayout.this.currency.getCode())))
          {
            // a failed conversion is logged and rethrown, so the load fails as a whole
            try
            {
              // The original price is formatted first, with a decimal point whatever the locale,
              // so the conversion request carries that two-decimal string. For example, 12.5
              // becomes "12.50".
              ActivityChooseGridLayout.this.priceText = String.format(Locale.US, "%.02f", new Object[] { Double.valueOf(ActivityChooseGridLayout.this.getIntent().getDoubleExtra("selected_canvas_price", 0)) });
              
              // The request takes the source code, the target code and the two-decimal amount
              // string.
              ConvertedCurrency convertedCurrency = RestClient.convertCurrency(selectedPriceCurrencyCode, ActivityChooseGridLayout.this.currency.getCode(), ActivityChooseGridLayout.this.priceText, ActivityChooseGridLayout.this);
              
              // Formatted with the device's default locale, so the decimal separator here may
              // differ from the one in the request string.
              ActivityChooseGridLayout.this.priceText = String.format("%.02f", new Object[] { convertedCurrency.getPrice() });
            }
            catch (ClientProtocolException e)
            {
              e.printStackTrace();
              throw e;
            }
            catch (IOException e)
            {
              e.printStackTrace();
              throw e;
            }
            catch (JSONException e)
            {
              e.printStackTrace();
              throw e;
            }
          }
          else
          {
            // Same currency, or no source code: the intent price is used directly, 0 when the
            // extra is missing, and formatted with the default locale.
            ActivityChooseGridLayout.this.priceText = String.format("%.02f", new Object[] { Double.valueOf(ActivityChooseGridLayout.this.getIntent().getDoubleExtra("selected_canvas_price", 0)) });
          }
          // The message is reached only after the build info and price requests returned without
          // throwing. Any exception leaves arg1 at 4, and the try-again dialog is shown.
          msg.arg1 = 3;
        }
        catch (ClientProtocolException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
        // Sent after success and after each of the three caught failures, so the handler learns
        // the outcome either way.
        ActivityChooseGridLayout.this.handler.sendMessage(msg);
      }
    }.start();
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 48059 is the request code used by the grid tap, so only that screen's result is handled
    // here.
    if (requestCode == 48059)
    {
      // A cancelled result leaves this screen open.
      if (resultCode == RESULT_OK)
      {
        // Passes RESULT_OK on to whatever started this screen before closing it.
        setResult(RESULT_OK);
        finish();
      }
    }
    else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  public void onBackPressed()
  {
    // While the coming-soon overlay is visible, Back only hides it and does not leave the
    // screen.
    if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
      findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
    } else {
      super.onBackPressed();
      // The slide animation runs only when the press reaches the superclass, not when it merely
      // hid the overlay.
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
  }
  
  public void onClickBack(View v)
  {
    onBackPressed();
  }
  
  public void onClickFeatureProducts(View view)
  {
    startActivity(new Intent(this, ActivityFeaturedProducts.class));
  }
  
  public void onClickHelp(View v)
  {
    // Both views are looked up inside the help overlay item.
    TextView text = (TextView)findViewById(R.id.item_help).findViewById(R.id.textview_help);
    TextView title = (TextView)findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);
    if (text != null)
    {
      // Canvas text is the default. Each id below overwrites it, and an id in no branch keeps the
      // canvas text.
      text.setText(getString(R.string.help_text_canvas_choose_options_2));
      title.setText(getString(R.string.canvas_title));
      if (this.product.getId() == PublicConstants.ProductIds.WOOD_PRINTS)
      {
        text.setText(getString(R.string.help_product_wood_prints_step_3_4));
        title.setText(getString(R.string.wood_prints_title));
      }
      else if (this.product.getId() == PublicConstants.ProductIds.SHOWER_CURTAINS)
      {
        text.setText(getString(R.string.help_product_shower_curtain_1_2));
        title.setText(getString(R.string.shower_curtain_title));
      }
      else if (this.product.getId() == 57)
      {
        text.setText(getString(R.string.pop_up_choose_options_1_2));
        title.setText(getString(R.string.phone_case_title));
      }
      else if (this.product.getId() == 47)
      {
        text.setText(getString(R.string.help_product_acrilic_block_3_4));
        title.setText(getString(R.string.acrylic_block_title));
      }
      else if (this.product.getId() == PublicConstants.ProductIds.BEACH_BAGS)
      {
        text.setText(getString(R.string.help_product_beach_bag_1_2));
        title.setText(getString(R.string.beach_bag_title));
      }
      else if (this.product.getId() == 42)
      {
        text.setText(getString(R.string.help_product_metal_print_3_4));
        title.setText(getString(R.string.metal_prints_title));
      }
      else if (this.product.getId() == PublicConstants.ProductIds.ACRYLIC_PRINTS)
      {
        text.setText(getString(R.string.help_product_acrylic_print_3_4));
        title.setText(getString(R.string.acrylic_prints_title));
      }
      else if (this.product.getId() == 62)
      {
        text.setText(getString(R.string.help_product_mousepad_1_2));
        title.setText(getString(R.string.mousepad_title));
      }
    }
    // The help panel is shown even when the text view was not found and no text was set.
    findViewById(R.id.item_help).setVisibility(View.VISIBLE);
  }
  
  public void onClickOk(View v)
  {
    // Hides the try-again view before the shared OK handling in the superclass.
    if (this.tryAgainDialog.isShown()) {
      this.tryAgainDialog.setVisibility(View.GONE);
    }
    super.onClickOk(v);
  }
  
  public void onClickShoppingCart(View view)
  {
    startActivity(new Intent(this, ActivityShoppingCart.class));
  }
  
  /**
   * Only wires views and the grid listener; no data loads here, because onResume starts the load.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_framed_prints_third_grid);
    
    this.tryAgainDialog = findViewById(R.id.dialog_please_try_again);
    this.priceView = ((TextView)findViewById(R.id.textview_price));
    
    this.stepTextView = ((TextView)findViewById(R.id.textview_step_2));
    // The help layout starts hidden.
    findViewById(R.id.layout_help).setVisibility(View.GONE);
    this.progressDialog = new LoadingDialog(this);
    this.gridView = ((GridView)findViewById(R.id.gridview_phone_case));
    
    this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        ProductBuildInfo designInfo = null;
        ProductBuildInfo imageInfo = null;
        // Design and image infos come from the first option's first space, whatever cell was
        // tapped. The loop does not stop early, so the last DESIGN and last IMAGE entries win.
        for (int j = 0; j < ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size(); j++) {
          if (ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN) {
            designInfo = ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j);
          } else if (ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getType() == ProductBuildInfo.ProductBuildInfoType.IMAGE) {
            imageInfo = ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j);
          }
        }
        // Without a design entry there is no size or background to build from, so the tap is
        // ignored.
        if (designInfo == null) {
          return;
        }
        // imageInfo may still be null here and is passed on as it is.
        CustomizeProduct customizeProduct = new CustomizeProduct("ID", designInfo.getWidth(), designInfo.getHeight(), designInfo.getBackgroundImageUrl(), imageInfo, designInfo);
        ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();
        // Subimage rectangles come from the tapped option: each non-DESIGN entry in its first
        // space adds one. For example, infos [DESIGN, IMAGE, IMAGE] give two subimages from their
        // x1, y1, x2, y2 corners.
        for (int j = 0; j < ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size(); j++) {
          if (!ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getType().equals(ProductBuildInfo.ProductBuildInfoType.DESIGN)) {
            subimages.add(new CustomizeProductSubimage(ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getX1(), ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getY1(), ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getX2(), ActivityChooseGridLayout.this.buildInfoResponse.getOptions().get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getY2()));
          }
        }
        customizeProduct.getOverlays().add(new CustomizeProductOverlay(designInfo.getOverlayImageUrl()));
        
        Intent intent = null;
        // The product id picks the next screen and its extras. Image-upload branches each pass a
        // fixed color with color type -1, while the last two branches go to the color style screen
        // with the variant price.
        if (ActivityChooseGridLayout.this.product.getId() == PublicConstants.ProductIds.WOOD_PRINTS)
        {
          intent = new Intent(ActivityChooseGridLayout.this, ActivityImageUpload.class);
          intent.putExtra("selected_color", -2);
          intent.putExtra("selected_color_type", -1);
        }
        else if ((ActivityChooseGridLayout.this.product.getId() == 42) || (ActivityChooseGridLayout.this.product.getId() == PublicConstants.ProductIds.ACRYLIC_PRINTS))
        {
          intent = new Intent(ActivityChooseGridLayout.this, ActivityImageUpload.class);
          intent.putExtra("selected_color", -1);
          intent.putExtra("selected_color_type", -1);
        }
        else if ((ActivityChooseGridLayout.this.product.getId() == 47) || (ActivityChooseGridLayout.this.product.getId() == 62))
        {
          intent = new Intent(ActivityChooseGridLayout.this, ActivityImageUpload.class);
          intent.putExtra("selected_color", Color.BLACK);
          intent.putExtra("selected_color_type", -1);
        }
        else if (ActivityChooseGridLayout.this.product.getId() == PublicConstants.ProductIds.BEACH_BAGS)
        {
          intent = new Intent(ActivityChooseGridLayout.this, ActivityImageUpload.class);
          intent.putExtra("selected_color", Color.BLACK);
          intent.putExtra("selected_color_type", -1);
        }
        else if (ActivityChooseGridLayout.this.product.getId() == PublicConstants.ProductIds.SHOWER_CURTAINS)
        {
          intent = new Intent(ActivityChooseGridLayout.this, ActivityCaseColorStyle.class);
          // The variant price goes out paired with the current currency code.
          intent.putExtra("selected_canvas_price", ActivityChooseGridLayout.this.productVariant.getPriceInfo().getPrice());
          intent.putExtra("selected_canvas_price_currency_code", ActivityChooseGridLayout.this.currency.getCode());
        }
        else if (ActivityChooseGridLayout.this.product.getId() == PublicConstants.ProductIds.THROW_PILLOWS)
        {
          intent = new Intent(ActivityChooseGridLayout.this, ActivityCaseColorStyle.class);
          intent.putExtra("selected_canvas_price", ActivityChooseGridLayout.this.productVariant.getPriceInfo().getPrice());
          intent.putExtra("selected_canvas_price_currency_code", ActivityChooseGridLayout.this.currency.getCode());
        }
        // intent is assigned only in the branches above. A product id not listed there leaves it null,
        // and the tap is ignored.
        if (intent == null) {
          return;
        }
        // Passed as strings, the same form this screen reads from its own product and
        // product_variant extras.
        intent.putExtra("product", ActivityChooseGridLayout.this.product.toString());
        intent.putExtra("product_variant", ActivityChooseGridLayout.this.productVariant.toString());
        
        intent.putExtra("customize_product", customizeProduct.toJson().toString());
        
        // Request code 48059 links the result back to onActivityResult.
        ActivityChooseGridLayout.this.startActivityForResult(intent, 48059);
      }
    });
  }
  
  /**
   * Every resume reloads from scratch, including a return from the next screen after a cancel.
   */
  protected void onResume()
  {
    super.onResume();
    // The dialog is dismissed by the handler on the first message it handles while visible. That
    // is either the what-5 or failure message from this thread or the result of the loader thread.
    this.progressDialog.show();
    new Thread(new Runnable()
    {
      public void run()
      {
        // The callback only posts to the handler, so all view work stays on the main thread.
        ActivityChooseGridLayout.this.putProductFromApp(ActivityChooseGridLayout.this.getIntent(), new ActivitySideMenu.ResultListener()
        {
          @Override
          public void onResult(boolean success)
          {
            if (success) {
              // Options load only after putProductFromApp reports success. On failure arg1 4
              // shows the try-again dialog.
              ActivityChooseGridLayout.this.handler.sendEmptyMessage(5);
            } else {
              // what 0 with arg1 4 takes the handler's failure branch and shows the try-again
              // view.
              ActivityChooseGridLayout.this.handler.sendMessage(ActivityChooseGridLayout.this.handler.obtainMessage(0, 4, 0));
            }
          }
        });
      }
    }).start();
  }
}
