/*
 * Holds the SDK's whole configuration as static fields that a host app fills in through setters
 * and that the SDK's screens read back through getters, so every value is shared process-wide.
 * start is the entry point: it records the context, rejects Android versions below 4.0 with a
 * dialog, and checks the image, recipe id and country settings. If those checks pass, it saves the
 * callback and launches PIOActivity. initializeParse reads the Parse id and key fields, so their
 * setters must run before it. setIdAndSku and setProductIdFromApp both depend on whether a product
 * sku has already been stored, so the order of those calls matters.
 */
package print.io;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;

import com.parse.Parse;
import com.parse.ParseInstallation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * SDK entry and settings API
 */

public class PIO {

    /**
     * Stored as a plain string by setHostAppActivity and handed back unchanged by
     * getHostAppActivity; nothing in this class reads or interprets it.
     */
    private static String hostAppActivity;

    // screen settings
    private static List<SideMenuButton> sideMenuButtonsTop;
    /**
     * Both side menu lists stay null until their setters or the setDefault methods fill them. The
     * setters keep the caller's list object itself, so later edits the caller makes to that list
     * are seen through the getters.
     */
    private static List<SideMenuInfoButton> sideMenuInfoButtons;
    private static boolean passedImageThumb;
    private static boolean hideCategorySearchBar;
    private static boolean sdkDemo;
    /**
     * Stays -1 until setCoastersType sets it, or setIdAndSku receives the coasters product id and
     * writes the parsed sku, or 4 when the sku is not a number.
     */
    private static int coastersType = -1;
    private static boolean stepByStep = false;
    private static boolean goToProductDetails = false;
    private static boolean rightSideMenu = false;
    private static boolean menuIconGear = false;
    private static boolean sdkAppearsFromRight = false;

    // API settings
    private static String apiUrl;
    
    // Facebook credentials
    private static String facebookAppId;

    // Instagram credentials
    private static String instagramClientId;

    // Flickr credentials
    private static String flickrConsumerKey;
    private static String flickrConsumerSecret;

    // Dropbox credentials
    private static String dropboxConsumerKey;
    private static String dropboxConsumerSecret;

    // Photobucket credentials
    private static String photobucketClientId;
    private static String photobucketClientSecret;
    private static String photobucketBaseApiUrl;
    private static String photobucketUsername;
    private static String photobucketAccessToken;
    private static String photobucketRefreshToken;

    // Amazon S3
    private static String amazonAccessKey;
    private static String amazonSecretKey;

    private static String braintreeEncryptionKey;

    // Splash screen settings
    private static boolean splashScreenEnabled = false;
    /**
     * Default returned by getSplashScreenTimeout until setSplashScreenTimeout replaces it; no
     * range check is made, and this class never reads it together with splashScreenEnabled.
     */
    private static int splashScreenTimeout = 2500;

    // PayPal credentials
    private static String payPalAppId;
    private static String payPalClientId;
    private static String payPalReceiverEmail;
    private static int payPalFeePayer;

    // Bug reporting credentials
    private static String bugSenseKey;

    // Parse credentials
    private static String parseApplicationId;
    private static String parseClientKey;
    
    // header and passed images
    private static int headerColor = 0;
    /**
     * Null until setImageUrls runs. start treats null and a zero-length array alike: if
     * photosourcesDisabled is also true, it throws instead of launching.
     */
    private static String[] imageUrls = null;
    private static boolean passedImageFirstInPhotoSources;

    // applications settings
    private static boolean liveApplication = false;
    private static boolean liveTestingApplication = false;
    private static boolean hideStatusBar = false;
    private static boolean autoArrange = false;
    private static boolean showHelp = true;
    private static boolean showPhotosInCustomize = true;
    private static boolean showOptionsInCustomize = true;

    /**
     * The three crop screen options default to allowed; setUpCropScreen overwrites all three in
     * one call, so a caller changing one must pass the other two as well.
     */
    private static boolean rotateAllowedInCropScreen = true;
    private static boolean textAllowedInCropScreen = true;
    private static boolean effectsAllowedInCropScreen = true;

    private static boolean logoRemovedFromPaymentScreen = false;

    // data from other app
    private static int productIdFromApp = -1;
    /**
     * Null until setIdAndSku stores a sku for a product other than coasters, or
     * setProductSkuFromApp runs. While it is non-null, setProductIdFromApp ignores its argument.
     * setIdAndSku never writes it for coasters, so a sku left by an earlier call survives such a
     * call.
     */
    private static String productSkuFromApp;
    /**
     * Stays -1 until setScreenIdFromApp sets it; no value is checked here.
     */
    private static int screenIdFromApp = -1;
    
    // side menu settings
    private static boolean sideMenuEnabled = false;

    // Photo source settings
    private static boolean photosourcesDisabled = false;
    /**
     * Null until setPhotoSources runs; the field keeps the list object passed in, not a copy.
     */
    private static List<PhotoSource> photoSources;
    
    // callback
    private static PIOCallback pioCallback; 

    // country support
    private static String countryCode;
    private static boolean changeableCountry = true;

    // currency support
    private static String currencyCode;
    private static boolean changeableCurrency = true;

    // multiple languages support
    private static String languageCode;
    private static boolean changeableLanguage = true;

    // recipe ID
    private static String recipeID = "";

    // fonts
    private static String fontPathInAssetsLight = "";
    /**
     * The font asset paths are only stored and returned here; a caller passes one of them to
     * getFont to load the typeface.
     */
    private static String fontPathInAssetsNormal = "";
    private static String fontPathInAssetsBold = "";

    // icon
    private static int applicationIconId = 0;

    // partner name
    private static String partnerName;

    private static String helpUrl;
    private static String googlePlayAppUrl;
    private static String googlePlayRateUrl;
    private static String facebookPageUrl;
    private static boolean countryOnFeaturedProducts;
    
    //application context
    private static Context appContext;


    /**
     * Builds a short month/day label for a day offset from the current date. A negative offset
     * goes back in time, and zero gives today.
     */
    public static String formatDate(int daysFromNow) {

        Calendar newDate = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so adding 3 days to March 30 gives
        // April 2 rather than an invalid day.
        newDate.add(Calendar.DATE, daysFromNow);

        // The pattern has no leading zeros and no year, so April 2 comes out as "4/2" and December
        // 25 as "12/25"; the default locale and time zone of the device are used.
        SimpleDateFormat sd = new SimpleDateFormat("M/d");

        return sd.format(newDate.getTime());
    }
    
    public static String getAmazonAccessKey() {
        return amazonAccessKey;
    }

    public static String getAmazonSecretKey() {
        return amazonSecretKey;
    }

    public static String getApiUrl() {
        return apiUrl;
    }

    public static int getApplicationIconId() {
        return applicationIconId;
    }

    public static String getBraintreeEncryptionKey() {
        return braintreeEncryptionKey;
    }

    public static String getBugSenseKey() {
        return bugSenseKey;
    }

    public static int getCoastersType() {
        return coastersType;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getCurrencyCode() {
        return currencyCode;
    }

    public static String getDropboxConsumerKey() {
        return dropboxConsumerKey;
    }

    public static String getDropboxConsumerSecret() {
        return dropboxConsumerSecret;
    }

    public static String getFacebookAppId() {
        return facebookAppId;
    }

    public static String getFacebookPageUrl() {
        return facebookPageUrl;
    }

    public static String getFlickrConsumerKey() {
        return flickrConsumerKey;
    }

    public static String getFlickrConsumerSecret() {
        return flickrConsumerSecret;
    }

    /**
     * Maps an asset path to the Typeface built from it, so each font file is read from assets at
     * most once per process, as long as the same path string is used.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    /**
     * Returns the cached Typeface for the path, creating and caching it on first request. It needs
     * appContext, which is assigned only at the top of start, so start must have run before the
     * first call for any new path.
     */
    public static Typeface getFont(String fontName) {
        Typeface typeface = fontCache.get(fontName);
        if (typeface == null) {
            // Typeface.createFromAsset fails at runtime if no asset exists at that path, and
            // nothing is put into the cache in that case.
            typeface = Typeface.createFromAsset(appContext.getAssets(), fontName);
            fontCache.put(fontName, typeface);
        }
        return typeface;
    }

    public static String getFontPathInAssetsBold() {
        return fontPathInAssetsBold;
    }

    public static String getFontPathInAssetsLight() {
        return fontPathInAssetsLight;
    }

    public static String getFontPathInAssetsNormal() {
        return fontPathInAssetsNormal;
    }

    public static String getGooglePlayAppUrl() {
        return googlePlayAppUrl;
    }

    public static String getGooglePlayRateUrl() {
        return googlePlayRateUrl;
    }

    public static int getHeaderColor() {
        return headerColor;
    }

    public static String getHelpUrl() {
        return helpUrl;
    }

    public static String getHostAppActivity()
    {
        return hostAppActivity;
    }

    /**
     * Returns the same array that was passed to setImageUrls, so changes to its elements made by
     * either side are shared.
     */
    public static String[] getImageUrls() {
        return imageUrls;
    }

    public static String getInstagramClientId() {
        return instagramClientId;
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    public static String getParseApplicationId() {
        return parseApplicationId;
    }

    public static String getParseClientKey() {
        return parseClientKey;
    }

    public static String getPartnerName() {
        return partnerName;
    }

    public static String getPayPalAppId() {
        return payPalAppId;
    }

    public static String getPayPalClientId() {
        return payPalClientId;
    }

    public static int getPayPalFeePayer() {
        return payPalFeePayer;
    }

    public static String getPayPalReceiverEmail() {
        return payPalReceiverEmail;
    }

    public static List<PhotoSource> getPhotoSources() {
        return photoSources;
    }

    public static String getPhotobucketAccessToken() {
        return photobucketAccessToken;
    }

    public static String getPhotobucketBaseApiUrl() {
        return photobucketBaseApiUrl;
    }

    public static String getPhotobucketClientId() {
        return photobucketClientId;
    }

    public static String getPhotobucketClientSecret() {
        return photobucketClientSecret;
    }

    public static String getPhotobucketRefreshToken() {
        return photobucketRefreshToken;
    }

    public static String getPhotobucketUsername() {
        return photobucketUsername;
    }

    public static PIOCallback getPioCallback() {
        return pioCallback;
    }

    public static int getProductIdFromApp() {
        return productIdFromApp;
    }

    public static String getProductSkuFromApp() {
        return productSkuFromApp;
    }

    public static String getRecipeID() {
        return recipeID;
    }

    public static int getScreenIdFromApp() {
        return screenIdFromApp;
    }

    public static List<SideMenuButton> getSideMenuButtonsTop() {
        return sideMenuButtonsTop;
    }

    public static List<SideMenuInfoButton> getSideMenuInfoButtons() {
        return sideMenuInfoButtons;
    }

    public static int getSplashScreenTimeout() {
        return splashScreenTimeout;
    }

    /**
     * Starts the Parse library with the id and key stored through setParseApplicationId and
     * setParseClientKey, so both setters must be called first. It then tags this device's
     * installation record with the app's version code and saves it.
     */
    public static void initializeParse(Application application) {
        Parse.initialize(application, getParseApplicationId(), getParseClientKey());
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        try {
            // The installation gets the host app's versionCode from its own package info, under
            // the "version" key.
            installation.put("version", application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the stack trace is printed and the method still saves
            // the installation, just without the version field.
            e.printStackTrace();
        }

        // The save runs asynchronously, so this method returns before the record reaches the
        // server, and no result is reported back to the caller.
        installation.saveInBackground();
    }

    public static boolean isAutoArrange() {
        return autoArrange;
    }

    public static boolean isChangeableCountry() {
        return changeableCountry;
    }

    public static boolean isChangeableCurrency() {
        return changeableCurrency;
    }

    public static boolean isChangeableLanguage() {
        return changeableLanguage;
    }

    public static boolean isCountryOnFeaturedProducts() {
        return countryOnFeaturedProducts;
    }

    public static boolean isEffectsAllowedInCropScreen() {
        return effectsAllowedInCropScreen;
    }

    public static boolean isGoToProductDetails() {
        return goToProductDetails;
    }

    public static boolean isHideCategorySearchBar() {
        return hideCategorySearchBar;
    }

    public static boolean isHideStatusBar() {
        return hideStatusBar;
    }

    public static boolean isLiveApplication() {
        return liveApplication;
    }

    public static boolean isLiveTestingApplication() {
        return liveTestingApplication;
    }

    public static boolean isLogoRemovedFromPaymentScreen() {
        return logoRemovedFromPaymentScreen;
    }

    public static boolean isMenuIconGear() {
        return menuIconGear;
    }

    public static boolean isPassedImageFirstInPhotoSources() {
        return passedImageFirstInPhotoSources;
    }

    public static boolean isPassedImageThumb() {
        return passedImageThumb;
    }

    public static boolean isPhotosourcesDisabled() {
        return photosourcesDisabled;
    }

    public static boolean isRightSideMenu() {
        return rightSideMenu;
    }

    public static boolean isRotateAllowedInCropScreen() {
        return rotateAllowedInCropScreen;
    }

    public static boolean isSdkAppearsFromRight() {
        return sdkAppearsFromRight;
    }

    public static boolean isSdkDemo() {
        return sdkDemo;
    }

    public static boolean isShowHelp() {
        return showHelp;
    }

     public static boolean isShowOptionsInCustomize() {
        return showOptionsInCustomize;
    }

    public static boolean isShowPhotosInCustomize() {
        return showPhotosInCustomize;
    }

    public static boolean isSideMenuEnabled() {
        return sideMenuEnabled;
    }

    public static boolean isSplashScreenEnabled() {
        return splashScreenEnabled;
    }

    public static boolean isStepByStep() {
        return stepByStep;
    }

    public static boolean isTextAllowedInCropScreen() {
        return textAllowedInCropScreen;
    }

    /**
     * Sets whether the logo is removed from the payment screen
     *
     * @param removeLogo
     */
    public static void removeLogoFromPaymentScreen(boolean removeLogo) {
        logoRemovedFromPaymentScreen = removeLogo;
    }

    public static void setAmazonAccessKey(String key) {
        amazonAccessKey = key;
    }

    public static void setAmazonSecretKey(String key) {
        amazonSecretKey = key;
    }

    /**
     * Url of server for api calls
     *
     * @param apiUrl
     */
    public static void setApiUrl(String apiUrl) {
        PIO.apiUrl = apiUrl;
    }

    public static void setApplicationIconId(int applicationIconId) {
        PIO.applicationIconId = applicationIconId;
    }

    public static void setAutoArrange(boolean autoArrange) {
        PIO.autoArrange = autoArrange;
    }

    public static void setBraintreeEncryptionKey(String braintreeEncryptionKey) {
        PIO.braintreeEncryptionKey = braintreeEncryptionKey;
    }

    public static void setBugSenseKey(String bugSenseKey) {
        PIO.bugSenseKey = bugSenseKey;
    }

    public static void setChangeableCountry(boolean changeableCountry) {
        PIO.changeableCountry = changeableCountry;
    }

    public static void setChangeableCurrency(boolean changeableCurrency) {
        PIO.changeableCurrency = changeableCurrency;
    }

    public static void setChangeableLanguage(boolean changeableLanguage) {
        PIO.changeableLanguage = changeableLanguage;
    }

    public static void setCoastersType(int coastersType) {
        PIO.coastersType = coastersType;
    }

    public static void setCountryCode(String countryCode) {
        PIO.countryCode = countryCode;
    }

    public static void setCountryOnFeaturedProducts(boolean countryOnFeaturedProducts) {
        PIO.countryOnFeaturedProducts = countryOnFeaturedProducts;
    }

    public static void setCurrencyCode(String currencyCode) {
        PIO.currencyCode = currencyCode;
    }

    public static void setDropboxConsumerKey(String key) {
        dropboxConsumerKey = key;
    }

    public static void setDropboxConsumerSecret(String key) {
        dropboxConsumerSecret = key;
    }

    public static void setFacebookAppId(String id) {
        facebookAppId = id;
    }

    public static void setFacebookPageUrl(String facebookPageUrl) {
        PIO.facebookPageUrl = facebookPageUrl;
    }

    public static void setFlickrConsumerKey(String key) {
        flickrConsumerKey = key;
    }

    public static void setFlickrConsumerSecret(String flickrConsumerSecret) {
        PIO.flickrConsumerSecret = flickrConsumerSecret;
    }

    public static void setFontPathInAssetsBold(String fontPathInAssetsBold) {
        PIO.fontPathInAssetsBold = fontPathInAssetsBold;
    }

    public static void setFontPathInAssetsLight(String fontPathInAssetsLight) {
        PIO.fontPathInAssetsLight = fontPathInAssetsLight;
    }

    public static void setFontPathInAssetsNormal(String fontPathInAssetsNormal) {
        PIO.fontPathInAssetsNormal = fontPathInAssetsNormal;
    }

    public static void setGoToProductDetails(boolean goToProductDetails) {
        PIO.goToProductDetails = goToProductDetails;
    }

    public static void setGooglePlayAppUrl(String googlePlayAppUrl) {
        PIO.googlePlayAppUrl = googlePlayAppUrl;
    }

    public static void setGooglePlayRateUrl(String googlePlayRateUrl) {
        PIO.googlePlayRateUrl = googlePlayRateUrl;
    }

    public static void setHeaderColor(int headerColor) {
        PIO.headerColor = headerColor;
    }

    public static void setHelpUrl(String helpUrl) {
        PIO.helpUrl = helpUrl;
    }

    public static void setHideCategorySearchBar(boolean hideCategorySearchBar) {
        PIO.hideCategorySearchBar = hideCategorySearchBar;
    }

    public static void setHideStatusBar(boolean hideStatusBar) {
        PIO.hideStatusBar = hideStatusBar;
    }

    public static void setHostAppActivity(String hostAppActivity) {
        PIO.hostAppActivity =  hostAppActivity;
    }

    /**
     * Sets the product id and sku.
     * For coasters the sku is parsed as the coaster type instead
     *
     * @param productId
     * @param productSku for coasters, the type; 4 if it is not a number
     */
    public static void setIdAndSku(int productId, String productSku) {
        // The product id is always stored, whatever the product, and before the sku is inspected.
        productIdFromApp = productId;
        // For coasters the sku string carries the coaster type rather than a product sku. For
        // example, setIdAndSku(COASTERS, "2") sets coastersType to 2 and leaves productSkuFromApp
        // untouched.
        if (productId == PublicConstants.ProductIds.COASTERS) {
            try {
                // Integer.parseInt accepts a sign and digits only, so "2" gives 2, while "2a", ""
                // or null throw NumberFormatException.
                coastersType = Integer.parseInt(productSku);
            } catch (NumberFormatException e) {
                // Any sku that is not a number falls back to type 4. A null sku reaches this
                // branch too, because parseInt(null) throws NumberFormatException.
                coastersType = 4;
            }
        }
        else {
            // For any other product, the sku is stored as given, even null. A null sku leaves
            // setProductIdFromApp free to overwrite the id afterwards.
            productSkuFromApp = productSku;
        }

    }

    public static void setImageUrls(String[] imageUrls) {
        PIO.imageUrls = imageUrls;
    }

    public static void setInstagramClientId(String key) {
        instagramClientId = key;
    }

    public static void setLanguageCode(String languageCode) {
        PIO.languageCode = languageCode;
    }

    public static void setLiveApplication(boolean liveApplication) {
        PIO.liveApplication = liveApplication;
    }

    public static void setLiveTestingApplication(boolean liveTestingApplication) {
        PIO.liveTestingApplication = liveTestingApplication;
    }

    public static void setMenuIconGear(boolean menuIconGear) {
        PIO.menuIconGear = menuIconGear;
    }

    public static void setParseApplicationId(String id) {
        parseApplicationId = id;
    }

    public static void setParseClientKey(String key) {
        parseClientKey = key;
    }

    public static void setPartnerName(String partnerName) {
        PIO.partnerName = partnerName;
    }

    public static void setPassedImageFirstInPhotoSources(
			boolean passedImageFirstInPhotoSources) {
    	PIO.passedImageFirstInPhotoSources = passedImageFirstInPhotoSources;
	}

    /**
     * Sets whether the thumb of the image passed from the app is used
     *
     * @param passedImageThumb
     */
    public static void setPassedImageThumb(boolean passedImageThumb) {
        PIO.passedImageThumb = passedImageThumb;
    }

    public static void setPayPalAppId(String payPalAppId) {
        PIO.payPalAppId = payPalAppId;
    }

    public static void setPayPalClientId(String payPalClientId) {
        PIO.payPalClientId = payPalClientId;
    }

    public static void setPayPalFeePayer(int payPalFeePayer) {
        PIO.payPalFeePayer = payPalFeePayer;
    }

    public static void setPayPalReceiverEmail(String receiverEmail) {
        payPalReceiverEmail = receiverEmail;
    }

    /**
     * The list is kept as passed in; a null list simply clears the setting.
     */
    public static void setPhotoSources(List<PhotoSource> photoSources) {
        PIO.photoSources = photoSources;
    }

    /**
     * Access token used for Photobucket as photo source
     *
     * @param token
     */
    public static void setPhotobucketAccessToken(String token) {
        photobucketAccessToken = token;
    }

    public static void setPhotobucketBaseApiUrl(String photobucketBaseApiUrl) {
        PIO.photobucketBaseApiUrl = photobucketBaseApiUrl;
    }

    public static void setPhotobucketClientId(String key) {
        photobucketClientId = key;
    }

    public static void setPhotobucketClientSecret(String secret) {
        photobucketClientSecret = secret;
    }

    public static void setPhotobucketRefreshToken(String photobucketRefreshToken) {
        PIO.photobucketRefreshToken = photobucketRefreshToken;
    }

    public static void setPhotobucketUsername(String photobucketUsername) {
        PIO.photobucketUsername = photobucketUsername;
    }

    public static void setPhotosourcesDisabled(boolean photosourcesDisabled) {
        PIO.photosourcesDisabled = photosourcesDisabled;
    }

    public static void setPioCallback(PIOCallback pioCallback) {
        PIO.pioCallback = pioCallback;
    }

    /**
     * For example, after setIdAndSku(10, "ABC") a later setProductIdFromApp(20) leaves the id at
     * 10. After setIdAndSku(COASTERS, "3") with no sku set earlier, the same call changes the id
     * to 20.
     */
    public static void setProductIdFromApp(int productIdFromApp) {

        // only taken when no sku has been set
        if (productSkuFromApp == null) {
            PIO.productIdFromApp = productIdFromApp;
        }
    }

    public static void setProductSkuFromApp(String sku) {
        productSkuFromApp = sku;
    }

    public static void setRecipeID(String recipeID) {
        PIO.recipeID = recipeID;
    }

    public static void setRightSideMenu(boolean rightSideMenu) {
        PIO.rightSideMenu = rightSideMenu;
    }

    public static void setScreenIdFromApp(int screenIdFromApp) {
        PIO.screenIdFromApp = screenIdFromApp;
    }
    
    public static void setSdkAppearsFromRight(boolean sdkAppearsFromRight) {
        PIO.sdkAppearsFromRight = sdkAppearsFromRight;
    }
    
    public static void setSdkDemo(boolean sdkDemo) {
        PIO.sdkDemo = sdkDemo;
    }

    /**
     * Sets whether help is shown
     *
     * @param showHelp
     */
    public static void setShowHelp(boolean showHelp) {
        PIO.showHelp = showHelp;
    }

    public static void setShowOptionsInCustomize(boolean showOptionsInCustomize) {
        PIO.showOptionsInCustomize = showOptionsInCustomize;
    }

    public static void setShowPhotosInCustomize(boolean showPhotosInCustomize) {
        PIO.showPhotosInCustomize = showPhotosInCustomize;
    }

    public static void setSideMenuButtonsTop(List<SideMenuButton> sideMenuButtonsTop) {
        PIO.sideMenuButtonsTop = sideMenuButtonsTop;
    }

    public static void setSideMenuEnabled(boolean sideMenuEnabled) {
        PIO.sideMenuEnabled = sideMenuEnabled;
    }

    public static void setSideMenuInfoButtons(List<SideMenuInfoButton> sideMenuInfoButtons) {
        PIO.sideMenuInfoButtons = sideMenuInfoButtons;
    }

    public static void setSplashScreenEnabled (boolean splashScreenEnabled) {
        PIO.splashScreenEnabled = splashScreenEnabled;
    }

    public static void setSplashScreenTimeout(int splashScreenTimeout) {
        PIO.splashScreenTimeout = splashScreenTimeout;
    }

    public static void setStepByStep(boolean stepByStep) {
        PIO.stepByStep = stepByStep;
    }

    /**
     * Set up the crop screen
     *
     * @param rotateAllowedInCropScreen
     * @param textAllowedInCropScreen
     * @param effectsAllowedInCropScreen
     */
    public static void setUpCropScreen(boolean rotateAllowedInCropScreen, boolean textAllowedInCropScreen, boolean effectsAllowedInCropScreen) {
        // All three flags are replaced together, with no merging with earlier values.
        PIO.rotateAllowedInCropScreen = rotateAllowedInCropScreen;
        PIO.textAllowedInCropScreen = textAllowedInCropScreen;
        PIO.effectsAllowedInCropScreen = effectsAllowedInCropScreen;
    }
    
    /**
     * Initialize and start the SDK
     * 
     * @param appContext application context
     * @param pioCallback callback
     * @throws PIOException
     */
    public static void start(Context appContext, PIOCallback pioCallback) throws PIOException
    {
        // The context is recorded before any check, so getFont can work after start returns, even
        // when start bails out early or throws.
        PIO.appContext = appContext;
    	// android version check
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // On devices older than Android 4.0, a message dialog with a single OK button is shown
            // instead of launching the SDK.
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage("We are but your phone does not support Print.IO SDK, please update to Android 4.0 or above");
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
            // This path returns normally without throwing, so the caller cannot tell from the
            // result that the SDK did not start, and the callback is not stored.
            return;
        }
        
        // if there are no images to choose, throw exception
        if (photosourcesDisabled && (imageUrls == null || imageUrls.length == 0)) {
            // This check runs only when photo sources are disabled. A null or zero-length
            // imageUrls then leaves the user nothing to print. With photo sources enabled, no
            // image URLs are needed.
            throw new PIOException("No images, disabled image selection!");
        }
        
        // if no recipe id, throw exception
        if (recipeID == null || recipeID.equals("")) {
            // recipeID starts out empty, so every host app must call setRecipeID with a non-empty
            // value before start; a null set explicitly is rejected too.
            throw new PIOException("Application must set recipe id!");
        }
        
        // if country code is not null and different length, throw exception 
        if (countryCode != null && countryCode.length() != 2) {
            // A null country code passes, and so does any two-character string such as "US". "USA"
            // or an empty string throws. Only the length is checked, not whether the characters
            // are letters.
            throw new PIOException("Country code must be 2 letters!");
        }
        
        // The callback is stored only after every check has passed, so a start that throws leaves
        // the previously stored callback in place. The launch that follows adds
        // FLAG_ACTIVITY_NEW_TASK because an activity started from a non-activity context, such as
        // the application context, requires that flag on Android.
        PIO.pioCallback = pioCallback;
                
        // start the SDK activity
        appContext.startActivity(new Intent(appContext, PIOActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    
    /**
     * Sets default side menu buttons which are displayed in order shown below
     */
    public static void setDefaultSideMenuButtonsTop() {

        // A new list replaces any list set earlier through setSideMenuButtonsTop, so calling this
        // after a custom list discards the custom one.
        PIO.sideMenuButtonsTop = new ArrayList<SideMenuButton>();
        PIO.sideMenuButtonsTop.add(SideMenuButton.SEARCH_BAR);
        PIO.sideMenuButtonsTop.add(SideMenuButton.FEATURED_PRODUCTS);
        PIO.sideMenuButtonsTop.add(SideMenuButton.PRODUCTS);
        PIO.sideMenuButtonsTop.add(SideMenuButton.HELP);
        PIO.sideMenuButtonsTop.add(SideMenuButton.VIEW_CART);
    }

    /**
     * Sets default side menu information buttons which are displayed in order shown below
     */
    public static void setDefaultSideMenuInfoButtons() {

        // As with the top buttons, this replaces the previous info button list with a fresh one.
        // Its order follows the add calls: pricing chart first, past orders last.
        PIO.sideMenuInfoButtons = new ArrayList<SideMenuInfoButton>();
        PIO.sideMenuInfoButtons.add(SideMenuInfoButton.PRICING_CHART);
        PIO.sideMenuInfoButtons.add(SideMenuInfoButton.SHARE_APP);
        PIO.sideMenuInfoButtons.add(SideMenuInfoButton.LIKE_US_FB);
        PIO.sideMenuInfoButtons.add(SideMenuInfoButton.RATE_APP);
        PIO.sideMenuInfoButtons.add(SideMenuInfoButton.ABOUT);
        PIO.sideMenuInfoButtons.add(SideMenuInfoButton.HOW_IT_WORKS);
        PIO.sideMenuInfoButtons.add(SideMenuInfoButton.PAST_ORDERS);
    }
    
    /**
     * Photo sources
     * Can be used in setPhotoSources method
     */
    public enum PhotoSource {
        /**
         * Each constant carries an int equal to its position in the declaration, from PHONE at 0
         * to PHOTOBUCKET at 6. Reordering or inserting constants must keep these numbers in step
         * with whatever consumes getValue.
         */
        PHONE(0), INSTAGRAM(1), FACEBOOK(2), DROPBOX(3), PICASA(4), FLICKR(5), PHOTOBUCKET(6);

        private int value;

        PhotoSource(int value) {
          this.value = value;
        }
        /**
         * Returns the fixed number given in the constant's declaration, not ordinal(). The two
         * agree only because the constants are listed in numeric order.
         */
        public int getValue() {
          return value;
        }
    }
    
    /**
     * Side menu buttons on top of side menu
     * Can be used in setSideMenuButtonsTop method
     * For the default buttons, use setDefaultSideMenuButtonsTop method
     */
    public enum SideMenuButton {
        /**
         * Numbers run 0 to 7 in declaration order. Only five of these buttons appear in
         * setDefaultSideMenuButtonsTop: EXIT_BUTTON, SHARE_WITH_IMAGE and EMAIL_SUPPORT must be
         * added through setSideMenuButtonsTop.
         */
        SEARCH_BAR(0), EXIT_BUTTON(1), PRODUCTS(2), FEATURED_PRODUCTS(3), SHARE_WITH_IMAGE(4), EMAIL_SUPPORT(5), HELP(6), VIEW_CART(7);

        private int value;

        SideMenuButton(int value) {
          this.value = value;
        }
        public int getValue() {
          return value;
        }
    }
    
    /**
     * Side menu information buttons
     * Can be used in setSideMenuInfoButtons method
     * For the default buttons, use setDefaultSideMenuInfoButtons method
     */
    public enum SideMenuInfoButton {
        /**
         * Numbers run 0 to 6 in declaration order, and setDefaultSideMenuInfoButtons adds all
         * seven, though in its own order rather than this numeric one.
         */
        PRICING_CHART(0), SHARE_APP(1), LIKE_US_FB(2), RATE_APP(3), ABOUT(4), HOW_IT_WORKS(5), PAST_ORDERS(6);

        private int value;

        SideMenuInfoButton(int value) {
          this.value = value;
        }
        public int getValue() {
          return value;
        }
    }
}
