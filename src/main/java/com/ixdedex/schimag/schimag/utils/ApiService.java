/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Each method maps to one path
 * relative to the base URL that the Retrofit instance is built with, and returns a Call that the
 * caller runs with execute or enqueue; Gson parses the response body into a JsonObject. Methods
 * marked FormUrlEncoded send each @Field argument as a name=value pair in a form body, while the
 * others send no fields at all. Every request asks for JSON through the same Accept header, so
 * each endpoint is expected to answer with a JSON object rather than an array.
 */
package com.ixdedex.schimag.schimag.utils;

import com.google.gson.JsonObject;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApiService {

    /**
     * The query key in the path is sent as written and carries no value, so the request URL ends
     * in "?sliderimages"; the server is expected to pick the action from that key alone.
     */
    @GET("slider.php?sliderimages")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getBannerlist();

    @GET("bottom_slider.php?sliderimages")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getNewSubCategory();

    @GET("search_service.php?services")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getSearch();

    @GET("terms_conditions.php?getterms")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getTerms();

    /**
     * A POST with no fields and no FormUrlEncoded, so Retrofit sends an empty request body; the
     * trailing "?" only adds an empty query string.
     */
    @POST("get_offers.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getOffer();

    @POST("service_location.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getServiceLocation();

    /**
     * The action is chosen by the fixed query parameter do=resend_otp in the path, while user_id
     * travels in the form body.
     */
    @FormUrlEncoded
    @POST("api.php?do=resend_otp")
    @Headers({"Accept: application/json"})
    Call<JsonObject> reSendOtp(@Field("user_id") String userId);

    /**
     * Reaches the same script as getSearch, but as a POST that carries the search text as a form
     * field instead of using the fixed query key.
     */
    @FormUrlEncoded
    @POST("search_service.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getSearchNew(@Field("search") String search);

    @FormUrlEncoded
    @POST("orderdetails.php")
    @Headers({"Accept: application/json"})
    Call<JsonObject> bookingDetails(@Field("orderid") String orderid);

    @FormUrlEncoded
    @POST("pincode_id.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> checkPincode(@Field("pincode") String pincode);

    /**
     * Links the device's messaging token to one customer id; both values are sent together in one
     * form body.
     */
    @FormUrlEncoded
    @POST("fcm_token.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> sendFcm(@Field("customer_id") String customer_id,
                             @Field("fcm_token") String token);

    @FormUrlEncoded
    @POST("contactus.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getContactUs(@Field("name") String name,
                                  @Field("email") String email,
                                  @Field("content") String content);

    @FormUrlEncoded
    @POST("get_messages.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getChat(@Field("customer_id") String customer_id);

    @FormUrlEncoded
    @POST("send_message.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> sendChat(@Field("customer_id") String customer_id,
                              @Field("message") String message);

    /**
     * All three values are required form fields; the reason text is sent exactly as the caller
     * gives it.
     */
    @FormUrlEncoded
    @POST("cancel_order.php")
    @Headers({"Accept: application/json"})
    Call<JsonObject> cancelOrder(@Field("orderid") String orderid,
                                 @Field("customerid") String customerid,
                                 @Field("reason") String reason);

    @FormUrlEncoded
    @POST("servicer_get_location.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getServicerLocation(@Field("orderid") String orderid);

    /**
     * Sends only the user id and no OTP code, unlike verifyOtp, which sends both the customer id
     * and the code.
     */
    @FormUrlEncoded
    @POST("activate_user.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> verifyOtpFirebase(@Field("user_id") String userid);

    @FormUrlEncoded
    @POST("view_order_list.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getBookings(@Field("customerid") String customerid);

    /**
     * Email and password go in the form body, not the URL, so they do not appear in the request
     * line.
     */
    @FormUrlEncoded
    @POST("userLogin.php")
    @Headers({"Accept: application/json"})
    Call<JsonObject> login(@Field("email") String email,
                           @Field("password") String password);

    /**
     * Amounts are passed as strings, so any formatting or rounding is up to the caller; this
     * endpoint names the field "amount".
     */
    @FormUrlEncoded
    @POST("recharge_wallet.php")
    @Headers({"Accept: application/json"})
    Call<JsonObject> updateWalletAmount(@Field("customerid") String customerid,
                                        @Field("amount") String amount);

    /**
     * Same customer field as updateWalletAmount, but the amount is sent under the name
     * "orderamount".
     */
    @FormUrlEncoded
    @POST("use_wallet.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> deductWalletAmount(@Field("customerid") String customerid,
                                        @Field("orderamount") String amount);

    @FormUrlEncoded
    @POST("activateaccount.php")
    @Headers({"Accept: application/json"})
    Call<JsonObject> verifyOtp(@Field("customerid") String customerid,
                               @Field("otp") String otp);

    @FormUrlEncoded
    @POST("view_profile.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getProfile(@Field("customerid") String customerid);

    @FormUrlEncoded
    @POST("view_cart.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getCartList(@Field("customerid") String customerid);

    /**
     * The order total goes with the code so that the server can judge the coupon against it.
     */
    @FormUrlEncoded
    @POST("apply_coupon.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> applyPromo(@Field("couponcode") String couponcode,
                                @Field("totalamount") String totalamount);

    /**
     * Retrofit turns the JSONArray field into a string through its toString, so the server
     * receives the order lines as JSON text in one form field; the customer is named "custid"
     * here, not "customerid".
     */
    @FormUrlEncoded
    @POST("order.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> confirmBooking(@Field("placeorder") JSONArray placeorder,
                                    @Field("addressid") String addressid,
                                    @Field("service_date") String service_date,
                                    @Field("service_start_time") String service_start_time,
                                    @Field("finalamount") String finalamount,
                                    @Field("paymentstatus") String paymentstatus,
                                    @Field("custid") String custid,
                                    @Field("pincode_id") String pincode_id);

    @FormUrlEncoded
    @POST("notification.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getNotification(@Field("customerid") String customerid);

    @FormUrlEncoded
    @POST("view_address.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getAddress(@Field("customerid") String customerid);

    /**
     * The latitude and longitude are sent as strings in the order the caller gives them, with no
     * range check here.
     */
    @FormUrlEncoded
    @POST("add_address.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> addAddress(@Field("addresstitle") String addresstitle,
                                     @Field("customerid") String customerid,
                                     @Field("name") String name,
                                     @Field("doorno") String doorno,
                                     @Field("street") String street,
                                     @Field("area") String area,
                                     @Field("location") String location,
                                     @Field("landmark") String landmark,
                                     @Field("latitude") String latitude,
                                     @Field("longitude") String longitude);

    /**
     * Takes the same ten fields as addAddress in the same order, plus addressid last to pick the
     * record to change.
     */
    @FormUrlEncoded
    @POST("edit_address.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> editAddress(@Field("addresstitle") String addresstitle,
                                     @Field("customerid") String customerid,
                                     @Field("name") String name,
                                     @Field("doorno") String doorno,
                                     @Field("street") String street,
                                     @Field("area") String area,
                                     @Field("location") String location,
                                     @Field("landmark") String landmark,
                                     @Field("latitude") String latitude,
                                     @Field("longitude") String longitude,
                                     @Field("addressid") String addressid);

    /**
     * The quantity is sent as a string; the customer field is "custid", as in confirmBooking.
     */
    @FormUrlEncoded
    @POST("cart.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> addToCart(@Field("serviceid") String serviceId, @Field("custid") String custId, @Field("qty") String qty);

    /**
     * The parameter named serviceId is posted under the field name "prodid".
     */
    @FormUrlEncoded
    @POST("deletecartitem.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> removeToCart(@Field("prodid") String serviceId, @Field("custid") String custId);

    /**
     * Categories are requested for one pincode id, not for a customer.
     */
    @FormUrlEncoded
    @POST("categories.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getcategory(@Field("pincode_id") String pincode_id);

    /**
     * Despite the method name, this posts category_id to the sub-categories script, filtered by
     * pincode id.
     */
    @FormUrlEncoded
    @POST("sub_categories.php")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getServiceList(@Field("category_id") String category_id,
                                    @Field("pincode_id") String pincode_id);

    /**
     * Looks up services by sub_category_id, again filtered by pincode id.
     */
    @FormUrlEncoded
    @POST("services.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getServiceDetails(@Field("sub_category_id") String sub_category_id,
                                       @Field("pincode_id") String pincode_id);

    @FormUrlEncoded
    @POST("sub_category_list.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> getSubCategory(@Field("categoryid") String categoryid);

    @FormUrlEncoded
    @POST("registerUser.php")
    @Headers({"Accept: application/json"})
    Call<JsonObject> signup(@Field("username") String username,
                            @Field("email") String email,
                            @Field("mobile") String mobile,
                            @Field("password") String password);

    /**
     * Username, email and mobile are always sent together, so the caller must pass the current
     * values of any fields it does not mean to change.
     */
    @FormUrlEncoded
    @POST("editprofile.php?")
    @Headers({"Accept: application/json"})
    Call<JsonObject> updateName(@Field("username") String username,
                                @Field("email") String email,
                                @Field("mobile") String mobile,
                                @Field("customerid") String customerid);

    /**
     * The account is found by mobile number alone.
     */
    @FormUrlEncoded
    @POST("forgetpassword.php")
    @Headers({"Accept: application/json"})
    Call<JsonObject> forgotPassword(@Field("mobilenumber") String mobilenumber);

    /**
     * Must carry the same mobile number used in forgotPassword, along with the code that was sent
     * and the new password.
     */
    @FormUrlEncoded
    @POST("resetpass.php")
    @Headers({"Accept: application/json"})
    Call<JsonObject> resetPassword(@Field("mobilenumber") String mobilenumber,
                                     @Field("otp") String otp,
                                     @Field("newpass") String newpass);

}
