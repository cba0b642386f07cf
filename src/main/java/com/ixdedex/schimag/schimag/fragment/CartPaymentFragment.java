/*
 * Runs the payment step of the cart flow: it loads the user's wallet balance when the view is
 * created, applies promo codes on the server and, on Next, asks CartActivity to confirm the
 * booking with the chosen payment method. The order summary (items, totals, address, date and
 * time) is drawn only when ObservableObject sends "setPaymentPage", and it reads
 * activity.checkoutModel. That model's final amount is shared state: applyPromo overwrites it,
 * while the Next button and update() read it. Both requests share one progress dialog, and their
 * callbacks touch views only while isVisible is true.
 */
package com.ixdedex.schimag.schimag.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixdedex.schimag.schimag.MainApplication;
import com.ixdedex.schimag.schimag.R;
import com.ixdedex.schimag.schimag.activity.CartActivity;
import com.ixdedex.schimag.schimag.utils.ApiService;
import com.ixdedex.schimag.schimag.utils.NetworkUtil;
import com.ixdedex.schimag.schimag.utils.ObservableObject;
import com.google.gson.JsonObject;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CartPaymentFragment extends Fragment implements Observer {

    ImageView close;
    RadioButton walletRadio, codRadio, payOnline;
    EditText promoEdittext;
    Button appyPromo, next;
    TextView offeredAmountTextview, totalAmounttextview, nameTextview, phoneTextview,
            addressTextview, dateTextview;
    LinearLayout cartItemLayout;
    private CartActivity activity;

    /**
     * Wallet balance as the profile response's string; stays null until getWallet gets status
     * "ixdedex01", and is parsed as a number only when Next is pressed.
     */
    String wallet_amountS;
    private ApiService apiService;
    private AlertDialog dialog;
    /**
     * True from onViewCreated until onDestroy; network callbacks check it before touching views or
     * the dialog.
     */
    private boolean isVisible;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cart_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isVisible = true;
        activity = (CartActivity) getActivity();
        // The casts need the host to be CartActivity and the application to be MainApplication,
        // otherwise a ClassCastException is thrown here.
        apiService = ((MainApplication) activity.getApplication()).getClient();
        // The observer is registered here and removed in onDestroy, so update() does not run after
        // this fragment is destroyed.
        ObservableObject.getInstance().addObserver(this);
        // One modal progress dialog, shown by setDialog(true) before each request and dismissed in
        // that request's callbacks.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(getLayoutInflater().inflate(R.layout.progressdialog, null));
        dialog = builder.create();

        close = view.findViewById(R.id.iv_close);
        walletRadio = view.findViewById(R.id.rb_wallet);
        codRadio = view.findViewById(R.id.rb_cash);
        payOnline = view.findViewById(R.id.rb_online);
        promoEdittext = view.findViewById(R.id.et_promo);
        appyPromo = view.findViewById(R.id.btn_applypromo);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goBack();
            }
        });

        totalAmounttextview = view.findViewById(R.id.total_amount);
        cartItemLayout = view.findViewById(R.id.ll_services);
        offeredAmountTextview = view.findViewById(R.id.total_offered_amount);
        nameTextview = view.findViewById(R.id.tv_name);
        phoneTextview = view.findViewById(R.id.tv_phone);
        addressTextview = view.findViewById(R.id.tv_address);
        dateTextview = view.findViewById(R.id.tv_datetime);
        next = view.findViewById(R.id.btn_next);


        // The struck-through original total that update() fills in stays hidden until a promo
        // succeeds and applyPromo makes it visible.
        totalAmounttextview.setVisibility(View.GONE);
        // Started at once so the wallet radio label can show the balance before the user chooses a
        // method.
        getWallet();


        appyPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before the promo field, so offline users get the network
                // toast even with an empty code.
                if (new NetworkUtil().isNetworkAvailable(activity)) {
                    if (promoEdittext.getText().toString().trim().isEmpty()) toast("Enter Promo Code");
                    else applyPromo();
                }else toast("No internet connection");
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new NetworkUtil().isNetworkAvailable(activity)) {
                    // Radios are checked in the order wallet, online, cash; if none is checked the
                    // click does nothing and shows no toast.
                    if (walletRadio.isChecked()) {
                        if (wallet_amountS!=null) {
                            if (!wallet_amountS.isEmpty()) {
                                // Both strings must parse as doubles. Example: wallet "500" and
                                // final amount "450.00" gives 500 >= 450, so the booking goes
                                // ahead; wallet "400" shows "Wallet amount Less".
                                if (Double.parseDouble(wallet_amountS) >= Double.parseDouble(activity.checkoutModel.getFinalamount())) {
                                    // The payment method is passed to the activity as the plain
                                    // strings "Wallet", "online" or "paylater".
                                    activity.confirmBooking("Wallet");
                                } else toast("Wallet amount Less");
                            } else toast("Wallet amount Empty");
                        } else toast("Wallet amount Empty");
                    } else if (payOnline.isChecked()) {
                        activity.confirmBooking("online");
                    } else if (codRadio.isChecked()) {
                        activity.confirmBooking("paylater");
                    }
                } else toast("No internet connection");
            }
        });

    }

    /**
     * Sends the promo code and the cart's own total. On status "ixdedex01", the server's
     * "finaltotal" replaces checkoutModel's final amount. Applying a second promo therefore works
     * from the cart's total, not the already discounted amount.
     */
    private void applyPromo() {
        try {
            // The dialog is shown before enqueue; every path below dismisses it except a callback
            // that runs after onDestroy.
            setDialog(true);
            apiService.applyPromo(promoEdittext.getText().toString(), activity.totalAmount).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (isVisible) {
                        setDialog(false);
                        try {
                            if (response.body() != null) {
                                // The Gson body is turned into text and parsed again as org.json,
                                // whose optString returns "" rather than null for a missing key.
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                String status = jsonObject.optString("status");
                                String message = jsonObject.optString("message");

                                if (status.equalsIgnoreCase("ixdedex01")) {
                                    jsonObject.optString("message");
                                    String offeredAmountS = jsonObject.optString("finaltotal");
                                    jsonObject.optString("promoid");
                                    // The discounted total is written into the shared checkout
                                    // model, so the Next button's wallet check and later update()
                                    // calls use it.
                                    activity.checkoutModel.setFinalamount(offeredAmountS);

                                    offeredAmountTextview.setText(getString(R.string.rupees) + " " + offeredAmountS);
                                    totalAmounttextview.setVisibility(View.VISIBLE);

                                } else if (message != null)
                                    toast(message);
                            } else toast("Somthing went wrong");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isVisible) {
                        setDialog(false);
                        toast(t.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            setDialog(false);
            if (isVisible) {
                toast(e.getMessage());
            }
        }
    }

    /**
     * Fetches the profile for activity.user and, on status "ixdedex01", stores the wallet balance
     * and writes it into the wallet radio label; other statuses show the server message.
     */
    private void getWallet() {
        try {
            setDialog(true);
            apiService.getProfile(activity.user.getId()).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (isVisible) {
                        setDialog(false);
                        try {
                            if (response.body() != null) {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                String status = jsonObject.optString("status");
                                String message = jsonObject.optString("message");

                                if (status.equalsIgnoreCase("ixdedex01")) {
                                    jsonObject.optString("message");
                                    jsonObject.optString("finaltotal");
                                    jsonObject.optString("promoid");
                                    // Set only on the success status, so a failed profile call
                                    // leaves wallet_amountS null and Next reports "Wallet amount
                                    // Empty".
                                    wallet_amountS = jsonObject.optString("wallet_amount");

                                    walletRadio.setText("Wallet " + getResources().getString(R.string.rupees) + " " + wallet_amountS);

                                } else if (message != null)
                                    toast(message);
                            } else toast("Somthing went wrong");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isVisible) {
                        setDialog(false);
                        toast(t.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            setDialog(false);
            if (isVisible) {
                toast(e.getMessage());
            }
        }
    }

    private void setDialog(boolean show) {
        if (show) dialog.show();
        else dialog.dismiss();
    }

    /**
     * Uses the activity as context, so it relies on activity having been set in onViewCreated.
     */
    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        // Cleared before the observer is removed so that responses still in flight skip all UI
        // work.
        isVisible = false;
        ObservableObject.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Redraws the summary from activity.checkoutModel each time ObservableObject sends
     * "setPaymentPage"; other arguments are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (activity.checkoutModel != null && arg.toString().equals("setPaymentPage") && activity != null && !activity.isFinishing()) {
            if (activity.checkoutModel.getPlaceorder() != null && activity.checkoutModel.getPlaceorder().size() > 0) {
                // Old rows are removed first so that repeated "setPaymentPage" notifications do
                // not duplicate the item list.
                cartItemLayout.removeAllViews();

                for (int i = 0; i < activity.checkoutModel.getPlaceorder().size(); i++) {

                    View mView = LayoutInflater.from(activity).inflate(R.layout.service_item, null);
                    TextView title = mView.findViewById(R.id.tv_title);
                    TextView amount = mView.findViewById(R.id.tv_amount);
                    ImageView edit = mView.findViewById(R.id.ivedit);
                    title.setText(activity.checkoutModel.getPlaceorder().get(i).getService_name());
                    amount.setText(getString(R.string.rupees) + " " + activity.checkoutModel.getPlaceorder().get(i).getAmount());
                    // Each row's tag is its index in getPlaceorder().
                    mView.setTag(i);
                    // The edit icon is hidden because rows here are a read-only summary.
                    edit.setVisibility(View.GONE);
                    cartItemLayout.addView(mView);
                }
            }
            if (activity.checkoutModel.getFinalamount() != null) {

                totalAmounttextview.setText(getString(R.string.rupees) + " " + activity.checkoutModel.getFinalamount());
                // OR-ing the strike-through flag keeps the TextView's existing paint flags.
                totalAmounttextview.setPaintFlags(totalAmounttextview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                totalAmounttextview.setVisibility(View.GONE);
            }
            if (activity.checkoutModel.getFinalamount() != null) {
                offeredAmountTextview.setText(getString(R.string.rupees) + " " + activity.checkoutModel.getFinalamount());
            }
            if (activity.checkoutModel.getAddress() != null && activity.checkoutModel.getAddress().getName() != null) {
                nameTextview.setText(activity.checkoutModel.getAddress().getName());
            }
            if (activity.checkoutModel.getAddress() != null) {
                // Example: door "12", street "Main St", area "North" shows "12,\n Main St,\n
                // North"; a null part is written as "null" by string concatenation.
                addressTextview.setText(activity.checkoutModel.getAddress().getDoor_no() + ",\n "
                        + activity.checkoutModel.getAddress().getStreet() + ",\n "
                        + activity.checkoutModel.getAddress().getArea());
            }
            if (activity.checkoutModel.getService_date() != null && activity.checkoutModel.getService_start_time() != null) {
                dateTextview.setText(activity.checkoutModel.getService_date() + " " + activity.checkoutModel.getService_start_time());
            }
        }

    }

}
