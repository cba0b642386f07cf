// Stands for the app's server: its PHP endpoints (GlobalData.BASE_URL + the paths of utils/ApiService.java),
// served on 127.0.0.1 at a port the run chooses. State lives in memory, seeded from seed.json (a test
// resource); every answer is computed from it: "status" "ixdedex01" on success, "ixdedex02" when refused.
package com.ixdedex.schimag.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {
    private final HttpServer http;
    private final JsonObject state;
    private final Map<String, Function<Form, JsonObject>> routes = new HashMap<>();
    private final Set<String> brokenOff = ConcurrentHashMap.newKeySet();

    public static AppServer start() {
        try (Reader seed = new InputStreamReader(AppServer.class.getResourceAsStream("/seed.json"), UTF_8)) {
            AppServer server = new AppServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0),
                    JsonParser.parseReader(seed).getAsJsonObject());
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** From now on the connection of each request to this endpoint (e.g. "userLogin.php") drops after the
     *  response's headers, as a lost network does: the app's call then fails with no message. */
    public void breakOff(String endpoint) {
        brokenOff.add(endpoint);
    }

    /** The live state: arrays pincodes, categories, subcategories, services, banners, new_services, offers,
     *  coupons, users, addresses, cart, orders (as in seed.json; cart rows and orders as the endpoints add them). */
    public JsonObject state() {
        return state;
    }

    private AppServer(HttpServer http, JsonObject state) {
        this.http = http;
        this.state = state;
        http.createContext("/", this::handle);

        // Accounts
        routes.put("registerUser.php", f -> {
            String name = f.v("username").trim(), email = f.v("email").trim(), mobile = f.v("mobile").trim();
            check(!name.isEmpty() && !email.isEmpty() && !mobile.isEmpty() && !f.v("password").isEmpty(), "All fields are required");
            check(!taken(email, mobile, ""), "Email or mobile already registered");
            JsonObject u = new JsonObject();
            u.addProperty("id", nextId("users"));
            u.addProperty("username", name);
            u.addProperty("email", email);
            u.addProperty("mobile", mobile);
            u.addProperty("password", f.v("password"));
            u.addProperty("activated", false);
            u.addProperty("wallet_amount", 0);
            u.addProperty("image", "");
            arr("users").add(u);
            JsonObject a = ok("Registered successfully");
            a.addProperty("customerid", s(u, "id"));
            return a;
        });
        routes.put("activate_user.php", f -> {
            user(f.v("user_id")).addProperty("activated", true);
            return ok("Account activated");
        });
        routes.put("userLogin.php", f -> {
            JsonObject u = first("users", x -> s(x, "email").equalsIgnoreCase(f.v("email").trim())
                    && s(x, "password").equals(f.v("password")));
            check(u != null, "Invalid email or password");
            check(u.get("activated").getAsBoolean(), "Account not activated");
            return copy(ok("Login successful"), u, "id", "username", "email", "mobile");
        });
        routes.put("view_profile.php", f -> {
            JsonObject u = user(f.v("customerid"));
            JsonObject a = copy(ok("Profile details"), u, "username", "email", "mobile", "image");
            a.addProperty("wallet_amount", money(u.get("wallet_amount").getAsDouble()));
            return a;
        });
        routes.put("editprofile.php", f -> {
            JsonObject u = user(f.v("customerid"));
            String name = f.v("username").trim(), email = f.v("email").trim(), mobile = f.v("mobile").trim();
            check(!name.isEmpty(), "Enter name");
            check(!taken(email, mobile, s(u, "id")), "Email or mobile already registered");
            u.addProperty("username", name);
            if (!email.isEmpty()) u.addProperty("email", email);
            if (!mobile.isEmpty()) u.addProperty("mobile", mobile);
            return ok("Profile updated");
        });
        routes.put("forgetpassword.php", f -> {
            JsonObject a = ok("Enter the code sent to your mobile");
            a.addProperty("userid", s(userByMobile(f.v("mobilenumber")), "id"));
            return a;
        });
        routes.put("resetpass.php", f -> {
            JsonObject u = userByMobile(f.v("mobilenumber"));
            check(!f.v("newpass").isEmpty(), "Enter new password");
            u.addProperty("password", f.v("newpass"));
            return ok("Password changed successfully");
        });

        // Catalogue
        routes.put("pincode_id.php", f -> {
            JsonObject p = need(find("pincodes", "pincode", f.v("pincode").trim()), "Sorry, we do not serve this area yet");
            JsonObject a = ok("Service available");
            a.addProperty("id", s(p, "id"));
            return a;
        });
        routes.put("categories.php", f -> {
            String pid = pincodeId(f);
            return list("data", project(all("categories", c -> serves(c, pid)), "id", "name", "icon"), "Categories", "No services in this area");
        });
        routes.put("sub_categories.php", f -> {
            String pid = pincodeId(f), cid = f.v("category_id");
            check(serves(find("categories", "id", cid), pid), "No services in this area");
            return list("data", project(all("subcategories", x -> s(x, "category_id").equals(cid)), "id", "name", "icon"), "Sub categories", "No services found");
        });
        routes.put("services.php", f -> {
            String pid = pincodeId(f), sid = f.v("sub_category_id");
            JsonObject sub = need(find("subcategories", "id", sid), "No services found");
            check(serves(find("categories", "id", s(sub, "category_id")), pid), "No services in this area");
            return list("data", project(all("services", x -> s(x, "sub_category_id").equals(sid))), "Services", "No services found");
        });
        routes.put("search_service.php", f -> {
            String q = f.v("search").trim().toLowerCase(Locale.ROOT);
            return list("data", project(all("subcategories", x -> s(x, "name").toLowerCase(Locale.ROOT).contains(q)), "id", "name", "icon"), "Search results", "No services found");
        });
        routes.put("slider.php", f -> list("image", project(all("banners", x -> true)), "Banners", "No banners"));
        routes.put("bottom_slider.php", f -> list("image", project(all("new_services", x -> true)), "New services", "No new services"));
        routes.put("get_offers.php", f -> list("image", project(all("offers", x -> true)), "Offers", "No offers"));

        // Cart, coupon, wallet
        routes.put("view_cart.php", f -> {
            String uid = s(user(f.v("customerid")), "id");
            JsonArray rows = new JsonArray();
            double total = 0;
            for (JsonObject c : all("cart", x -> s(x, "custid").equals(uid))) {
                JsonObject sv = find("services", "id", s(c, "serviceid"));
                double amount = c.get("qty").getAsInt() * num(s(sv, "amount"));
                total += amount;
                JsonObject r = copy(new JsonObject(), sv, "service_name", "sub_category_id");
                r.addProperty("cartid", s(c, "id"));
                r.addProperty("serviceid", s(c, "serviceid"));
                r.addProperty("qty", s(c, "qty"));
                r.addProperty("amount", money(amount));
                rows.add(r);
            }
            JsonObject a = list("orderdetails", rows, "Cart details", "Cart is empty");
            a.addProperty("totalamount", money(total));
            return a;
        });
        routes.put("cart.php", f -> {
            String sid = s(need(find("services", "id", f.v("serviceid")), "Service not found"), "id");
            String uid = s(user(f.v("custid")), "id");
            int qty = count(f.v("qty"));
            check(qty <= 100, "Max. 100 count only can add");
            JsonObject c = first("cart", x -> s(x, "custid").equals(uid) && s(x, "serviceid").equals(sid));
            if (c == null) {
                c = new JsonObject();
                c.addProperty("id", nextId("cart"));
                c.addProperty("custid", uid);
                c.addProperty("serviceid", sid);
                arr("cart").add(c);
            }
            c.addProperty("qty", qty);
            return ok("Cart updated");
        });
        routes.put("deletecartitem.php", f -> {
            JsonObject c = need(first("cart", x -> s(x, "custid").equals(f.v("custid")) && s(x, "serviceid").equals(f.v("prodid"))), "Service not in cart");
            int qty = c.get("qty").getAsInt() - 1;
            c.addProperty("qty", qty);
            if (qty == 0) removeIf("cart", x -> x == c);
            return ok(qty == 0 ? "Removed from cart" : "Cart updated");
        });
        routes.put("apply_coupon.php", f -> {
            JsonObject cp = need(first("coupons", x -> s(x, "code").equalsIgnoreCase(f.v("couponcode").trim())), "Invalid coupon code");
            double total = num(f.v("totalamount"));
            JsonObject a = ok("Coupon applied");
            a.addProperty("finaltotal", money(total - total * cp.get("percent").getAsDouble() / 100));
            a.addProperty("promoid", s(cp, "id"));
            return a;
        });
        routes.put("use_wallet.php", f -> {
            JsonObject u = user(f.v("customerid"));
            double amount = num(f.v("orderamount")), balance = u.get("wallet_amount").getAsDouble();
            check(balance >= amount, "Insufficient wallet balance");
            u.addProperty("wallet_amount", balance - amount);
            JsonObject a = ok("Amount deducted from wallet");
            a.addProperty("wallet_amount", money(balance - amount));
            return a;
        });

        // Addresses
        routes.put("view_address.php", f -> {
            String uid = s(user(f.v("customerid")), "id");
            return list("data", project(all("addresses", x -> s(x, "customerid").equals(uid))), "Addresses", "No address found");
        });
        routes.put("add_address.php", f -> {
            JsonObject ad = new JsonObject();
            ad.addProperty("id", nextId("addresses"));
            ad.addProperty("customerid", s(user(f.v("customerid")), "id"));
            fillAddress(ad, f);
            arr("addresses").add(ad);
            return ok("Address added");
        });
        routes.put("edit_address.php", f -> {
            fillAddress(address(f.v("customerid"), f.v("addressid")), f);
            return ok("Address updated");
        });

        // Orders
        routes.put("order.php", f -> {
            JsonObject u = user(f.v("custid"));
            String uid = s(u, "id"), date = f.v("service_date"), time = f.v("service_start_time"), pay = f.v("paymentstatus");
            JsonArray lines;
            try {
                lines = JsonParser.parseString(f.v("placeorder")).getAsJsonArray();
            } catch (RuntimeException e) {
                lines = new JsonArray();
            }
            check(lines.size() > 0, "Cart is empty");
            JsonObject ad = address(uid, f.v("addressid"));
            check(!date.isEmpty() && !time.isEmpty(), "Select date and time");
            JsonArray items = new JsonArray();
            double total = 0;
            for (JsonElement e : lines) {
                JsonObject line = e.getAsJsonObject();
                JsonObject sv = need(find("services", "id", s(line, "servid")), "Service not found");
                double amount = count(s(line, "qty")) * num(s(sv, "amount"));
                total += amount;
                JsonObject item = new JsonObject();
                item.addProperty("serviceid", s(sv, "id"));
                item.addProperty("service", s(sv, "service_name"));
                item.addProperty("qty", s(line, "qty"));
                item.addProperty("price", money(amount));
                items.add(item);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", nextId("orders"));
            o.addProperty("custid", uid);
            o.add("items", items);
            o.addProperty("name", s(ad, "name"));
            o.addProperty("service_address", s(ad, "door_no") + ", " + s(ad, "street") + ", " + s(ad, "area"));
            copy(o, ad, "latitude", "longitude");
            o.addProperty("service_date", date);
            o.addProperty("service_time", time);
            o.addProperty("pincode_id", f.v("pincode_id"));
            o.addProperty("total", money(total));
            o.addProperty("offertotal", money(f.v("finalamount").isEmpty() ? total : num(f.v("finalamount"))));
            o.addProperty("pay_mode", pay);
            o.addProperty("paymentstatus", pay.equals("paylater") ? "pending" : "paid");
            o.addProperty("status", "pending");
            arr("orders").add(o);
            removeIf("cart", x -> s(x, "custid").equals(uid));
            JsonObject a = copy(ok("Order placed successfully"), o, "service_date", "service_time", "service_address", "total", "offertotal");
            a.addProperty("orderid", s(o, "id"));
            a.addProperty("username", s(u, "username"));
            return a;
        });
        routes.put("view_order_list.php", f -> {
            String uid = s(user(f.v("customerid")), "id");
            JsonArray data = new JsonArray();
            for (JsonObject o : all("orders", x -> s(x, "custid").equals(uid))) {
                JsonObject b = new JsonObject();
                b.addProperty("serviceid", s(o, "id"));
                b.addProperty("servicename", names(o));
                b.addProperty("servicedate", s(o, "service_date"));
                b.addProperty("servicetime", s(o, "service_time"));
                b.addProperty("servicestatus", s(o, "status"));
                b.addProperty("amount", s(o, "offertotal"));
                b.addProperty("deliverymanid", "");
                data.add(b);
            }
            return list("data", data, "Bookings", "No bookings yet");
        });
        routes.put("orderdetails.php", f -> {
            JsonObject o = order(f.v("orderid"));
            JsonObject u = find("users", "id", s(o, "custid"));
            JsonObject a = copy(ok("Order details"), o, "name", "latitude", "longitude", "pay_mode", "paymentstatus");
            a.addProperty("orderid", s(o, "id"));
            a.addProperty("servicename", names(o));
            a.addProperty("servicedate", s(o, "service_date"));
            a.addProperty("servicetime", s(o, "service_time"));
            a.addProperty("totalamount", s(o, "offertotal"));
            a.addProperty("address", s(o, "service_address"));
            a.addProperty("customername", s(u, "username"));
            a.addProperty("customerphone", s(u, "mobile"));
            a.addProperty("orderstatus", s(o, "status"));
            a.add("jobs", project(all(o.getAsJsonArray("items"), x -> true), "service", "price"));
            return a;
        });
        routes.put("cancel_order.php", f -> {
            JsonObject o = order(f.v("orderid"));
            check(s(o, "custid").equals(f.v("customerid")), "Order not found");
            check(!s(o, "status").equals("cancelled"), "Order already cancelled");
            check(s(o, "status").equals("pending"), "Order can no longer be cancelled");
            check(!f.v("reason").trim().isEmpty(), "Select reason");
            o.addProperty("status", "cancelled");
            o.addProperty("cancel_reason", f.v("reason"));
            return ok("Order cancelled");
        });
        routes.put("servicer_get_location.php", f -> copy(ok("Servicer location"), order(f.v("orderid")), "latitude", "longitude"));
    }

    private void handle(HttpExchange ex) throws IOException {
        Function<Form, JsonObject> route = routes.get(ex.getRequestURI().getPath().substring(1));
        if (brokenOff.contains(ex.getRequestURI().getPath().substring(1))) {
            ex.sendResponseHeaders(200, 0); // chunked: the server closes the connection before any chunk
            throw new IOException("connection broken off");
        }
        JsonObject answer;
        if (route == null) {
            answer = refused("Not found");
        } else {
            Form form = new Form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            synchronized (this) {
                try {
                    answer = route.apply(form);
                } catch (Refused r) {
                    answer = refused(r.getMessage());
                }
            }
        }
        byte[] body = answer.toString().getBytes(UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(route == null ? 404 : 200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** A refusal: the request is answered with status "ixdedex02" and this message. */
    private static class Refused extends RuntimeException {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    /** An application/x-www-form-urlencoded body; v(name) is "" for a field not sent. */
    private static class Form extends HashMap<String, String> {
        Form(String body) {
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }

        String v(String name) {
            return getOrDefault(name, "");
        }
    }

    private static JsonObject ok(String message) {
        JsonObject a = new JsonObject();
        a.addProperty("status", "ixdedex01");
        a.addProperty("message", message);
        return a;
    }

    private static JsonObject refused(String message) {
        JsonObject a = new JsonObject();
        a.addProperty("status", "ixdedex02");
        a.addProperty("message", message);
        return a;
    }

    /** A success holding the array under key, with the message for a full or an empty one. */
    private static JsonObject list(String key, JsonArray items, String message, String emptyMessage) {
        JsonObject a = ok(items.size() > 0 ? message : emptyMessage);
        a.add(key, items);
        return a;
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new Refused(message);
    }

    private static JsonObject need(JsonObject o, String message) {
        check(o != null, message);
        return o;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(String text) {
        try {
            double d = Double.parseDouble(text.trim());
            check(d >= 0 && !Double.isInfinite(d), "Invalid amount");
            return d;
        } catch (NumberFormatException e) {
            throw new Refused("Invalid amount");
        }
    }

    private static int count(String text) {
        try {
            int n = Integer.parseInt(text.trim());
            check(n >= 1, "Invalid quantity");
            return n;
        } catch (NumberFormatException e) {
            throw new Refused("Invalid quantity");
        }
    }

    /** Money as the app shows it: "450" when whole, else two decimals ("405.50"). */
    private static String money(double amount) {
        double cents = Math.round(amount * 100) / 100.0;
        return cents == Math.rint(cents) ? String.valueOf((long) cents) : String.format(Locale.ROOT, "%.2f", cents);
    }

    private static JsonObject copy(JsonObject to, JsonObject from, String... keys) {
        for (String k : keys) to.addProperty(k, s(from, k));
        return to;
    }

    /** Copies of the objects, with only the given keys (all keys when none is given). */
    private static JsonArray project(List<JsonObject> objects, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonObject o : objects) out.add(keys.length == 0 ? o.deepCopy() : copy(new JsonObject(), o, keys));
        return out;
    }

    private JsonArray arr(String name) {
        return state.getAsJsonArray(name);
    }

    private List<JsonObject> all(String name, Predicate<JsonObject> test) {
        return all(arr(name), test);
    }

    private static List<JsonObject> all(JsonArray array, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array) if (test.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject first(String name, Predicate<JsonObject> test) {
        List<JsonObject> found = all(name, test);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonObject find(String name, String key, String value) {
        return first(name, x -> s(x, key).equals(value));
    }

    private void removeIf(String name, Predicate<JsonObject> test) {
        JsonArray array = arr(name);
        for (int i = array.size() - 1; i >= 0; i--) if (test.test(array.get(i).getAsJsonObject())) array.remove(i);
    }

    private String nextId(String name) {
        long max = 0;
        for (JsonObject o : all(name, x -> true)) max = Math.max(max, Long.parseLong(s(o, "id")));
        return String.valueOf(max + 1);
    }

    private JsonObject user(String id) {
        return need(find("users", "id", id), "User not found");
    }

    private JsonObject userByMobile(String mobile) {
        return need(find("users", "mobile", mobile.trim()), "Mobile number not registered");
    }

    private boolean taken(String email, String mobile, String exceptId) {
        return first("users", x -> !s(x, "id").equals(exceptId) && ((!email.isEmpty() && s(x, "email").equalsIgnoreCase(email))
                || (!mobile.isEmpty() && s(x, "mobile").equals(mobile)))) != null;
    }

    private String pincodeId(Form f) {
        return s(need(find("pincodes", "id", f.v("pincode_id")), "Choose your location first"), "id");
    }

    private static boolean serves(JsonObject category, String pincodeId) {
        return category != null && category.getAsJsonArray("pincode_ids").contains(new JsonPrimitive(pincodeId));
    }

    private JsonObject address(String customerId, String addressId) {
        return need(first("addresses", x -> s(x, "id").equals(addressId) && s(x, "customerid").equals(customerId)), "Select address");
    }

    private static void fillAddress(JsonObject ad, Form f) {
        String[][] fields = {{"address_name", "addresstitle"}, {"name", "name"}, {"door_no", "doorno"}, {"street", "street"},
                {"area", "area"}, {"location", "location"}, {"landmark", "landmark"}, {"latitude", "latitude"}, {"longitude", "longitude"}};
        for (String[] k : fields) ad.addProperty(k[0], f.v(k[1]));
    }

    private JsonObject order(String id) {
        return need(find("orders", "id", id), "Order not found");
    }

    private static String names(JsonObject order) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : order.getAsJsonArray("items")) names.add(s(e.getAsJsonObject(), "service"));
        return String.join(", ", names);
    }
}
