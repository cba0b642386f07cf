package com.mellalix.payment.kit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import datamodels.PWEStaticDataModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *	Manages the merchant payment process: starts the payment in a web view
 *	and sends the response back to the merchant.
 * */

public class PWEProcessPaymentFragment extends Fragment {

    /** Variable holds UserAgent. */
    private String userAgent = "";

    /** Variables Reference for the View Objects declared in the xml. */
    private View processPaymentView;
    private WebView webviewProcessPayment;
    private boolean isRedirected;
    private PWECouponsActivity couponsActivity;
    /* Merchant Payment Information Handler Object. */
    private MerchentPaymentInfoHandler paymentInfoHandler;

    /** Payment Information Values */
    private String access_key        = "";
    private String paymentoption      = "";
    private String bankname          = "";
    private String device            = "";
    private String card_num          = "";
    private String name_on_card      = "";
    private String cardType          = "";
    private String emi_dict          = "";
    private String exp_date          = "";
    private String otherbankname     = "";
    /**
     * Default only. onCreateView overwrites it with the handler's value.
     */
    private String no_cvv_flag       = "off";
    private String cvv_string        = "";
    private String coupon_code       = "";
    private String bank_code         = "";
    private String save_card_flag    = "";
    private String card_id           = "";
    private String saved_card_cvv    = "";
    private String selected_coupon_id_list = "";
    private String pwe_action               = "";
    /** Enach Parameters */
    private String  enachActNo="";
    private String  enachActHolder="";
    private String  enachActType="";

    /**
     * Kept so that initViews can choose between restoring the web view and loading the form
     * afresh.
     */
    private Bundle instance_state=null;


    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Web view client for the payment page. It tracks redirects and stops the
     * loader once a page has finished loading without a further redirect.
     */
    @SuppressWarnings("deprecation")
    private class PWEWebViewClient extends WebViewClient {

        /** Marks the load as a redirect and lets the web view load the url itself, when it is on the
         *  gateway's own scheme and host; any other page is not loaded, so it never reaches the bridge. */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri page = Uri.parse(url), gateway = Uri.parse(pwe_action);
            if (!TextUtils.equals(page.getScheme(), gateway.getScheme())
                    || !TextUtils.equals(page.getEncodedAuthority(), gateway.getEncodedAuthority()))
                return true;
            // A finish reported after this point and before the next onPageStarted does not stop
            // the loader.
            isRedirected=true;
            return false;
        }

        /** Resets the redirect flag when a page starts loading. */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            boolean reDirect;
            reDirect=isRedirected;
            isRedirected=false;
        }

        /** Notify the host application that a page has finished loading.*/
        @Override
        public void onPageFinished(WebView view, String url) {
            // The loader is stopped only when no redirect has been flagged since the last page
            // start.
            if (!isRedirected) {
                stoploader();
            }
            super.onPageFinished(view, url);
        }
    }

    /**
     * This method will be notified from PWEWebViewclient which is handling all url's and responses
     */
    public void stoploader() {}

    /** Reads the payment information, inflates the layout and sets up the web view. */
    @Override
    public View onCreateView(LayoutInflater inflaterView, ViewGroup container, Bundle savedInstanceState) {

        this.instance_state=savedInstanceState;
        super.onCreate(savedInstanceState);

        paymentInfoHandler=new MerchentPaymentInfoHandler(getActivity());

        // Left null when the host is not a PWECouponsActivity. All results in PWEPaymentStatus are
        // sent through this reference.
        FragmentActivity activity = getActivity();
        if (activity instanceof PWECouponsActivity) {
            couponsActivity = (PWECouponsActivity)activity;
        }

        /** Storing Payment Status as pending for whole transaction process. */
        PWEStaticHelper.PWE_CURRENT_TRXN_STATUS = "pending";
        // The static status is shared by every instance. It stays "pending" until onResponse sets
        // "completed", and onPause stores whatever value it holds at that moment.
        paymentInfoHandler.setPweLastTransactionStatus(PWEStaticHelper.PWE_CURRENT_TRXN_STATUS);
        paymentInfoHandler.setIsTxnSessionExpire(false);


        selected_coupon_id_list     =  paymentInfoHandler.getSelectedCouponIdList();

        /** Getting Information related to payment. */
        access_key      =   paymentInfoHandler.getMerchantAccessKey();
        paymentoption   =   paymentInfoHandler.getSelectedPaymentOption();
        bankname        =   paymentInfoHandler.getSelectedBankName();
        // Fixed literals are sent to the page, not values read from the device.
        userAgent       =   "userAgent";
        device          =   "device";
        card_num        =   paymentInfoHandler.getSelectedCardNumber();
        name_on_card    =   paymentInfoHandler.getSelectedNameOnCard();
        cardType        =   paymentInfoHandler.getSelectedCardType();
        exp_date        =   paymentInfoHandler.getSelectedExpDate();
        no_cvv_flag     =   paymentInfoHandler.getNoCVVFlag();
        save_card_flag  =   paymentInfoHandler.getSelectedSavedCardFlag();
        card_id         =   paymentInfoHandler.getSelectedCardID();
        saved_card_cvv  =   paymentInfoHandler.getSelectedSavedCardCvv();
        otherbankname   =   paymentInfoHandler.getSelectedOtherBankName();
        cvv_string      =   paymentInfoHandler.getSelectedCVVString();
        emi_dict        =   paymentInfoHandler.getSelectedEMIDict();
        bank_code       =   paymentInfoHandler.getSelectedbankCode();
        coupon_code     =   paymentInfoHandler.getAppliedDiscountCouponCode();

        /* Enach Parameters */
        enachActNo          = paymentInfoHandler.getPWEEnachAccountNumber();
        enachActHolder      = paymentInfoHandler.getPWEEnachAccountHolderName();
        enachActType        = paymentInfoHandler.getPWEEnachAccountType();

        // Runs before the form is loaded, so the gateway session starts without cookies left from
        // an earlier payment.
        removeCookies();

        processPaymentView =   inflaterView.inflate(R.layout.fragment_pwe_process_payment, container, false);
        initViews();
        return processPaymentView;
    }


    public void removeCookies()
    {
        CookieManager.getInstance().removeAllCookie();
    }

    /** This initViews() Method will map the UI and configure the payment web view. */
    private void initViews() {

        //process payment view
        webviewProcessPayment =     processPaymentView.findViewById(R.id.webview_process_payment);
        WebSettings webSettings = webviewProcessPayment.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Every load goes to the network, so a cached gateway page is never reused.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webviewProcessPayment.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        else
            webviewProcessPayment.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        PWEProcessPaymentFragment.PWEWebViewClient PWEwebviewclient = new PWEProcessPaymentFragment.PWEWebViewClient();
        this.webviewProcessPayment.setWebViewClient(PWEwebviewclient);
        /* JavaScript bridge that hands the payment data to the page and receives the result. */
        PWEProcessPaymentFragment.PWEPaymentStatus mWebPayStatus = new PWEProcessPaymentFragment.PWEPaymentStatus();
        // "PwePayStatus" is the object name the page script calls. Only methods marked
        // @JavascriptInterface are reachable from it.
        this.webviewProcessPayment.addJavascriptInterface(mWebPayStatus, "PwePayStatus");

        // Only the exact, case-sensitive "test" selects the test base URL. Every other mode uses
        // the live one.
        if (paymentInfoHandler.getPaymentMode().equals("test"))
            pwe_action = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/submitInitiatePayment";
        else
            pwe_action = PWEStaticDataModel.REST_BASE_URL + "/webservice/submitInitiatePayment";


        /** Get the auto submit html form from assets */
        String Data = getAutoSubmitFormFromAssets();

        /** set the SDK_INT>=19 to enable the debugging on webview, in debuggable builds only */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // When saved state exists, the web view history is restored and the form is not loaded
        // again, so the payment is not submitted a second time on recreation. The state comes from
        // onSaveInstanceState.
        if (null!=instance_state) {
            webviewProcessPayment.restoreState(instance_state);
        }
        else
        {
            /** load the html form, which submits the payment to the pwe_action url. */
            this.webviewProcessPayment.loadData(Data, "text/html", "UTF-8");
        }
    }

    @Override
    public void  onResume(){

        /* For the first time when this fragment is loaded we'll set boolean value to true. */
        paymentInfoHandler.setAppSwipeFlag(true);
        super.onResume();
    }
    /**
     * This Method Called When The Application Goes Background.
     */
    @Override
    public void onPause() {
        /* Perform Put Global Data. */
        paymentInfoHandler.setPweLastTransactionStatus(PWEStaticHelper.PWE_CURRENT_TRXN_STATUS);
        super.onPause();
    }

    /** This getAutoSubmitFormFromAssets() Method will get the Html Data
     * From Assests Folder.
     * ReturnDataFormat-The html Data. */
    private String getAutoSubmitFormFromAssets() {
        String autoPost = "";
        try {
            final String html5FormDataUri = "pwe-auto-submit.html";
            // Called only from onCreateView, while the fragment is attached, so getActivity() has
            // an activity to read assets from.
            final InputStream inputStream = getActivity().getAssets().open(html5FormDataUri);
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line     = null;
            while ((line = bufferedReader.readLine())   != null)
            {
                // Lines are joined without line breaks, so the asset must not depend on newlines.
                // A "//" comment in an inline script would swallow the code that followed it on
                // the next line.
                autoPost   += line;
            }
            // On IOException, whatever was read so far is returned, possibly "", and that is what
            // loadData shows.
            bufferedReader.close();
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
        return autoPost;
    }

    /*
    * This Method is To Store the Bundle data
     */
    @Override
    public void onSaveInstanceState(Bundle bundle){
        // Fills the bundle that onCreateView keeps in instance_state for restoring the web view.
        webviewProcessPayment.saveState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     *  PWEPaymentStatus class is The JavaScript bridge the connect To java script file.
     *  and received the callback from jsonResponse.
     */
    public class PWEPaymentStatus {

        /** This method is to to return the payment Status */
        @JavascriptInterface
        public void onResponse(final String jsonResponse) {

            // Called from the WebView's script bridge thread, not the UI thread, so anything
            // touching the activity is posted with runOnUiThread. The status becomes "completed"
            // before parsing, so even an unreadable response counts as completed and is stored.
            PWEStaticHelper.PWE_CURRENT_TRXN_STATUS = "completed";
            paymentInfoHandler.setPweLastTransactionStatus(PWEStaticHelper.PWE_CURRENT_TRXN_STATUS);

            try {
                final JSONObject mainJSONObject     =   new JSONObject(jsonResponse);
                // A missing "flag" key throws JSONException and ends in the generic failure
                // callback below.
                final String errorFlag                  =   mainJSONObject.getString("flag");

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                            // Only the exact string "1" takes this branch. Any other value, such
                            // as "0", goes to the status check.
                            if (errorFlag.equals("1")) /* Error is present in the response,so send to the failure. */
                            {
                                try {
                                    String error    = mainJSONObject.optString("error_status");
                                    String msg      = mainJSONObject.optString("msg","Transaction failed");
                                    String msg_desc = mainJSONObject.optString("msg_desc", PWEStaticDataModel.ERROR_DESC_STR);
                                    // When error_status is "cardvalidation", nothing is sent to
                                    // the merchant. Example:
                                    // {"flag":"1","error_status":"cardvalidation"} produces no
                                    // callback.
                                    if(!error.equals("cardvalidation")){
                                        couponsActivity.sendFailedResponseMerchant(msg, msg_desc,"trxn_not_allowed");
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else /*Error is not present in the response*/{

                                // A missing "status" leaves "" and is reported as payment_failed.
                                // Example: {"flag":"0","status":"success"} sends
                                // payment_successfull with -1, while {"flag":"0"} sends
                                // payment_failed with 0.
                                String status = "";
                                try {
                                    status = mainJSONObject.getString("status");
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                /* Transaction is successful. */
                                if (status.equals("success")) {
                                    // The whole raw JSON string is passed on, not only the fields
                                    // read here.
                                    couponsActivity.sendResponseToMerchant("payment_successfull", jsonResponse, -1);
                                }
                                else {
                                    /* Transaction is failed. */
                                    couponsActivity.sendResponseToMerchant("payment_failed", jsonResponse, 0);
                                }
                            }
                        }
                    });
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    /* A response that can't be read is a failed payment for the merchant. */
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            couponsActivity.sendFailedResponseMerchant("Transaction failed", PWEStaticDataModel.ERROR_DESC_STR, "trxn_not_allowed");
                        }
                    });
                }
            }

        @JavascriptInterface
        public String getPweAction() { return pwe_action; }

        /**
         *  getAccessKeyFromApp() is the Method intract with
         *  webview and send the AccessKey from android to js.
         */
        @JavascriptInterface
        public String getAccessKeyFromApp() {
            return access_key;
        }

        /**
         *  getSavedCardIdFromApp() is the Method intract
         *  webview and send the Saved Card id from android to js.
         */
        @JavascriptInterface
        public String getSavedCardIdFromApp() {
            return  card_id;
        }

        /**
         *  getPaymentOptionFromApp() is the Method intract with
         *  webview and send the payment option from android to js.
         */
        @JavascriptInterface
        public String getPaymentOptionFromApp() {
            return paymentoption;
        }

        /**
         *  getCheckBoxDebitFromAPP() is the Method intract with
         *  webview and send the CVV Checkbox value from android to js.
         */
        @JavascriptInterface
        public String getCheckBoxDebitFromAPP() {
            return  no_cvv_flag;
        }

        /**
         *  getBankNameFromApp() is the Method intract with
         *  webview and send the bankname from android to js.
         */
        @JavascriptInterface
        public String getBankNameFromApp() {
            return  bankname;
        }

        /**
         *  getCardNumFromApp() is the Method intract with
         *  webview and send the card number from android to js.
         */
        @JavascriptInterface
        public String getCardNumFromApp() {
           return card_num;
        }

        /**
         *  getNameOnCardFromApp() is the Method intract with
         *  webview and send the name on cardfrom android to js.
         */
        @JavascriptInterface
        public String getNameOnCardFromApp() {
            return name_on_card;
        }

        /**
         *  getCardTypeFromApp() is the Method intract with
         *  webview and send the card Type from android to js.
         */
        @JavascriptInterface
        public String getCardTypeFromApp() {
            return cardType;
        }

        /** getExpDateFromApp() is the Method intract with
         *  webview and send the Exp date from android to js. */
        @JavascriptInterface
        public String getExpDateFromApp() {
            return exp_date;
        }

        /** getSelectedCouponFromApp() is the Method intract with
         *  webview and send the selected coupon codes from android to js. */
        @JavascriptInterface
        public String getSelectedCouponFromApp() {
            // Concatenation turns a null list into the four characters "null" rather than passing
            // null to the script.
            return selected_coupon_id_list + "";
        }

        // send the other bank name from android to js.
        @JavascriptInterface
        public String getOtherBankNameFromApp() {
            return otherbankname;
        }

        // send the CVV from android to js.
        @JavascriptInterface
        public String getCVVFromApp() {
            return cvv_string;
        }

        // send the saved card CVV from android to js.
        @JavascriptInterface
        public String getSavedCardCVVFromApp() {
            return  saved_card_cvv;
        }

        // send the user agent from android to js.
        @JavascriptInterface
        public String getUserAgentFromApp() {
            return userAgent;
        }

        // send the device from android to js.
        @JavascriptInterface
        public String getDeviceFromApp() {
            return device;
        }

        /** getCheckBoxCardDetailFromApp() is the Check box card value from android To Js. */
        @JavascriptInterface
        public String getCheckBoxCardDetailFromApp() { return  save_card_flag; }

        /** getEMIDictFromApp() is the EMI details from android To Js. */
        @JavascriptInterface
        public String getEMIDictFromApp() {
            return  emi_dict;
        }

        @JavascriptInterface
        public String getDiscountCodeFromApp() {
            return coupon_code;
        }

        /* Returns bankCode from app to js. */
        @JavascriptInterface
        public String getBankCodeFromApp() {
            return  bank_code;
        }

        /** Return value of EnachActNo. */
        @JavascriptInterface
        public String getEnachActNoFromApp() {
            return  enachActNo;
        }

        /** Return value of enachActHolder. */
        @JavascriptInterface
        public String getEnachActHolderNameFromApp() {
            return  enachActHolder;
        }

        /** Return value of enachActType. */
        @JavascriptInterface
        public String getEnachActTypeFromApp() {
            return  enachActType;
        }

        @JavascriptInterface
        public String getisMobileFromApp() {
            // Always "1" for this fragment.
            return  "1";
        }
    }
}
