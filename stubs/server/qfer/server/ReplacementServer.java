// Replacement for the app's backend (which can't be had): a small HTTP server on 127.0.0.1 that
// answers every ApiService call the app makes, from data seeded from stubs/server/data.json and
// changed by the calls. Card payment is a billing service and answers unpaid.
// Start alone: see README ("Replacement server").
package qfer.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Holds every account, order and seeded catalogue object in memory and answers the app's API over
 * one HttpServer context. Each API call is routed under this object's lock, so the route code can
 * mutate shared lists without further locking. Only the public test hooks are meant to be touched
 * from other threads: changePrice and followers take the same lock, and the volatile fields are
 * read unlocked.
 */
public class ReplacementServer {
    /** Items per page; a test may lower it to page through the few seeded companies. */
    public static volatile int pageSize = 10;
    /**
     * Path prefix every API call must carry. Anything outside it gets 404, except /img/ and
     * /card/form. The route key is built by cutting this prefix off, so "GET /api/v5/user/company"
     * becomes "GET user/company".
     */
    static final String API = "/api/v5/";

    /**
     * serializeNulls makes null properties such as delivery_fee, message or code go out as JSON
     * null instead of being left out of the object.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * The parsed seed. changePrice changes it in place, and many answers add its elements
     * directly. Only banners and deliveryFee work on deep copies before they add fields.
     */
    private final JsonObject data;
    private final HttpServer server;
    /**
     * Maps a session token to its account. token() drops an account's earlier tokens, so each
     * account has at most one live token.
     */
    private final Map<String, Account> tokens = new HashMap<>();
    /**
     * Only register adds accounts, so a fresh server has none and sign-in needs a registration
     * first.
     */
    private final List<Account> accounts = new ArrayList<>();
    /**
     * Kept in the order the orders were stored. history walks it backwards to list the newest
     * first.
     */
    private final List<Order> orders = new ArrayList<>();
    /**
     * Geocoding entries keyed from 1 in the order allLocations yields locations. The LinkedHashMap
     * keeps that order for predictions when no point is given to sort by.
     */
    private final Map<Integer, JsonObject> addresses = new LinkedHashMap<>();
    /**
     * One counter feeds both account ids and order ids. pickupCode also derives from it, so every
     * register or place call changes later codes.
     */
    private int nextId = 1000;
    /** Card payments answer unpaid; only a test may switch this. */
    public volatile boolean cardPaymentsPaid = false;
    /** When set, the service is closed and the followed companies' answer carries this message. */
    public volatile String closedMessage;
    /** Routes ("PUT user/company/follow") that answer 503, as an overloaded server would. */
    public final java.util.Set<String> refused = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** How far the orders' clock runs ahead of the real one, in milliseconds, so a test can let time pass. */
    public volatile long clockAhead;

    /**
     * One user's state. Lists hold ids, and stampCounts maps a stamp id to the stamps collected so
     * far.
     */
    static class Account {
        String id, email, password, name, surname, phone, birthday, language, facebookId, referralCode;
        /**
         * Accounts start confirmed. Only updateUser, when it takes a new email, clears
         * emailConfirmed.
         */
        boolean emailConfirmed = true, cardSaved;
        /**
         * Always stored rounded to cents by addCredit and buy.
         */
        double credit;
        Date registered = new Date();
        final List<Integer> follows = new ArrayList<>();
        final List<Integer> favouriteOffers = new ArrayList<>();
        final List<Integer> favouriteStamps = new ArrayList<>();
        final Map<Integer, Integer> stampCounts = new HashMap<>();
        /**
         * Newest first, because addCredit inserts each entry at index 0.
         */
        final List<JsonObject> credits = new ArrayList<>();
        final List<JsonObject> feedback = new ArrayList<>();
        final List<String> promoCodes = new ArrayList<>();
    }

    /**
     * A priced basket plus what checkout adds to it. status stays null until buy, use or
     * serializeCard sets PAID, AWAITING_CARD or DECLINED. Baskets that only go through synchronize
     * are never stored.
     */
    static class Order {
        int id, locationId;
        Account account;
        JsonObject company, location;
        String orderType, paymentMethod, phone, notes, code, address, status;
        double total, cashback;
        long created;
        boolean shared;
        /**
         * Lines in catalogue answer form, each with quantity, discount_price and title added by
         * basket().
         */
        final List<JsonObject> offers = new ArrayList<>(), stamps = new ArrayList<>(), menuItems = new ArrayList<>();
    }

    /**
     * Thrown anywhere under handle to end the call with this status and a one-property JSON body.
     * The key is "message", except orderStatus, which uses "reason".
     */
    static class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, String key, String text) {
            super(text);
            this.status = status;
            body = new JsonObject();
            body.addProperty(key, text);
        }
    }

    /**
     * Reads the seed, builds one geocoding entry per location, then binds to loopback only. Port 0
     * lets the system pick a free port, which port() reports. Nothing is served until start().
     */
    public ReplacementServer(int port) throws IOException {
        // The whole seed is read at once. A missing file throws IOException, and a malformed one
        // throws Gson's parse exception.
        data = new JsonParser().parse(Files.readString(dataFile())).getAsJsonObject();
        int addressId = 1;
        // Each location gets place_id "place-1", "place-2" and so on, in company-then-location
        // order. These ids stay fixed for the life of the server.
        for (JsonObject location : allLocations()) {
            JsonObject address = new JsonObject();
            address.addProperty("place_id", "place-" + addressId);
            address.add("address", location.get("address"));
            address.add("coordinates", location.get("coordinates"));
            addresses.put(addressId++, address);
        }
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context catches every path, and handle sorts requests by prefix.
        server.createContext("/", this::handle);
    }

    /**
     * Looks up the relative path from the working directory first. Failing that, it uses the
     * qfer.server.data system property, and if that is unset, data.json in the working directory.
     */
    static Path dataFile() {
        Path path = Paths.get("stubs/server/data.json");
        return Files.exists(path) ? path : Paths.get(System.getProperty("qfer.server.data", "data.json"));
    }

    /**
     * Returns this, so construction and start chain as in main.
     */
    public ReplacementServer start() {
        server.start();
        return this;
    }

    public void stop() {
        // A delay of 0 closes at once and does not wait for exchanges still running.
        server.stop(0);
    }

    public int port() {
        // Gives the real port, which matters when the server was created with port 0.
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API;
    }

    public static void main(String[] args) throws IOException {
        // Takes the port from the first argument, or 8080 when there is none. A non-numeric
        // argument throws NumberFormatException before anything binds.
        ReplacementServer server = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Replacement server at " + server.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The raw path, with no query. A trailing slash is kept and makes the route key
            // unknown.
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            // Body pairs are merged after query pairs, so the body wins when a key appears in
            // both. The body is always read as form encoding, whatever its content type.
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // Images and the card form need no sign-in and are not subject to the refused set.
            if (path.startsWith("/img/")) {
                send(exchange, 200, "image/png", png(path));
                return;
            }
            if (path.startsWith("/card/form")) {
                // Echoes order_id from the query or body, and shows "null" when it is absent.
                send(exchange, 200, "text/html", ("<html><body><h1>Card payment</h1><p>Order "
                        + params.get("order_id") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!path.startsWith(API)) throw new HttpError(404, "message", "Not found");
            // For example, a PUT to /api/v5/user/company/follow gives "PUT user/company/follow",
            // the form the refused set and route() match on.
            String route = exchange.getRequestMethod() + " " + path.substring(API.length());
            // Terms are answered as HTML before the refused check and before any sign-in, in the
            // language parameter or English.
            if (route.equals("GET user/terms")) {
                String text = loc(params.getOrDefault("language", "en"), "pay.info.web.view.terms.title");
                send(exchange, 200, "text/html", ("<html><body><h1>" + text + "</h1><p>Qfer terms of use.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            // A refused route gets 503 before sign-in is checked, so a test can make a call fail
            // with no valid token.
            if (refused.contains(route)) throw new HttpError(503, "message", "Service unavailable");
            JsonElement answer;
            // Same lock as changePrice and followers, so the seed, accounts and orders are never
            // changed by two calls at once.
            synchronized (this) {
                answer = route(route, params, exchange);
            }
            // Serialization and writing happen outside the lock, once the answer is complete.
            send(exchange, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (HttpError e) {
            send(exchange, e.status, "application/json", gson.toJson(e.body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject body = new JsonObject();
            body.addProperty("message", "Server error: " + e);
            send(exchange, 500, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        // The charset suffix is added to every type, including image/png.
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // The length is known up front, so the reply is sent fixed-length. Closing the body stream
        // below completes the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Decodes form pairs. A pair without '=' maps to the empty string, a later duplicate key
     * overwrites an earlier one, and '+' becomes a space. For example "a=1&b&c=x%20y" gives a→"1",
     * b→"" and c→"x y". A malformed percent escape throws IllegalArgumentException, which becomes
     * 500.
     */
    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Reads HTTP Basic credentials, where the token is the user-name part before ':' and the
     * password part is ignored. Without a colon, the key is cut to the empty string. Base64 that
     * does not decode throws IllegalArgumentException and gives 500, not 401.
     */
    private Account account(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) throw new HttpError(401, "message", "Not signed in");
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        Account account = tokens.get(decoded.substring(0, Math.max(0, decoded.indexOf(':'))));
        if (account == null) throw new HttpError(401, "message", "Session expired");
        return account;
    }

    /**
     * An explicit language parameter wins over the Language header, and with neither the language
     * is "en".
     */
    private String language(HttpExchange exchange, Map<String, String> params) {
        String header = exchange.getRequestHeaders().getFirst("Language");
        if (params.containsKey("language")) return params.get("language");
        return header != null ? header : "en";
    }

    /**
     * A language with no table falls back to English. A key missing from the chosen table comes
     * back as the key itself. The seed must hold an "en" table, or this throws.
     */
    private String loc(String language, String key) {
        JsonObject texts = data.getAsJsonObject("localization").getAsJsonObject(language);
        if (texts == null) texts = data.getAsJsonObject("localization").getAsJsonObject("en");
        return texts.has(key) ? texts.get(key).getAsString() : key;
    }

    /**
     * Parses through double and truncates toward zero, so "2.9" gives 2 and "-1.5" gives -1.
     * Absent or empty gives the fallback, and other text throws NumberFormatException, which
     * becomes 500.
     */
    static int intParam(Map<String, String> params, String name, int fallback) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) return fallback;
        return (int) Double.parseDouble(value);
    }

    /**
     * Null for absent or empty. Callers that store the result in a primitive double need the
     * parameter present, or the unboxing throws and handle answers 500.
     */
    static Double doubleParam(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? null : Double.parseDouble(value);
    }

    /**
     * Only a missing key counts as missing, so an empty value passes.
     */
    static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null) throw new HttpError(400, "message", "Missing " + name);
        return value;
    }

    // ---------------------------------------------------------------- routing

    private JsonElement route(String route, Map<String, String> p, HttpExchange ex) {
        switch (route) {
            case "POST user/localization": return localization(p);
            case "GET user/language": return data.get("languages");
            case "GET user/country": return data.get("country");
            case "POST user/login": return login(p);
            case "POST user/register": return register(p);
            // Makes no change and sends nothing: it only confirms the address back with a
            // localized title.
            case "POST user/password/restore": return message(loc(p.getOrDefault("language", "en"), "login.forgot.password")
                    + ": " + required(p, "email"));
            case "POST user/open/app": return openApp(p);
            default: break;
        }
        // Sign-in is checked before the route is known, so an unknown route from a signed-out
        // client gets 401 rather than 404.
        Account a = account(ex);
        // Resolved once here for the routes that localize their answers.
        String lang = language(ex, p);
        switch (route) {
            // The new token replaces the old one, so the old one stops working.
            case "GET user/token/refresh": return token(a);
            case "GET user": return user(a);
            case "PUT user": return updateUser(a, p);
            case "GET user/banner": return banners();
            case "GET user/tag": return object("tags", data.get("tags"));
            case "GET user/company": return companies(a, p);
            case "GET user/company/search": return search(a, p);
            // Coordinates are optional here. Without them every location's distance is 0.
            case "GET user/company/profile": return company(a, companyById(intParam(p, "company_id", 0)), doubleParam(p, "latitude"), doubleParam(p, "longitude"));
            case "GET user/location/company": return company(a, companyOfLocation(intParam(p, "location_id", 0)), null, null);
            case "PUT user/company/follow": return follow(a, p);
            case "DELETE user/company/follow": return unfollow(a, p);
            case "GET user/company/locations": return object("locations", locations(companyById(intParam(p, "company_id", 0)), doubleParam(p, "latitude"), doubleParam(p, "longitude")));
            case "GET user/company/locations/closest": return closest(p, lang);
            // The radius parameter is in metres.
            case "GET user/location/map": return map(p);
            case "GET user/location/offer": return locationItems(a, p, "offers");
            case "GET user/location/stamp": return locationItems(a, p, "stamps");
            case "GET user/location/menu/item": return menuItems(p);
            case "GET user/location/menu": return menuCategories(p);
            case "POST user/offer": return userItems(a, p, "offers");
            case "POST user/stamp": return userItems(a, p, "stamps");
            case "POST user/offer/open": return openItem(a, intParam(p, "offer_id", 0), "offers");
            case "POST user/stamp/open": return openItem(a, intParam(p, "stamp_id", 0), "stamps");
            case "POST user/favourite": return favourite(a, p, true);
            case "DELETE user/favourite": return favourite(a, p, false);
            case "GET user/geocode/address": return geocode(p);
            case "GET user/geocode/predictions": return predictions(p);
            case "GET user/geocode/place": return place(p);
            case "POST user/promo": return promo(a, p, lang);
            case "GET user/history": return history(a, p);
            case "GET user/order": return check(a, intParam(p, "order_id", 0));
            case "POST user/company/feedback": return feedback(a, p, lang);
            case "GET user/intercom/status": return enabled();
            case "GET user/company/delivery/fee": return deliveryFee(p);
            case "GET user/company/location/delivery/time": return deliveryTime(p);
            case "POST user/company/basket/synchronize": return synchronize(a, p);
            case "POST user/company/basket/buy": return buy(a, p, lang);
            case "POST user/company/basket/use": return use(a, p, lang);
            case "GET user/company/order/status": return orderStatus(a, p);
            case "GET user/company/order/failure": return failure(a, p);
            case "POST user/order/share": return share(a, p);
            case "POST user/card/serialize": return serializeCard(a, p);
            // Only clears the flag. No order changes.
            case "DELETE user/card/remove": a.cardSaved = false; return status("1");
            default: throw new HttpError(404, "message", "Unknown call " + route);
        }
    }

    // ---------------------------------------------------------------- helpers for answers

    static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    static JsonObject enabled() {
        JsonObject o = new JsonObject();
        o.addProperty("is_enabled", true);
        return o;
    }

    /**
     * has_next holds while the items before the next page do not cover the total. With pageSize 10
     * and 25 items, page 2 gives 20 < 25 (true) and page 3 gives 30 < 25 (false). has_prev holds
     * for any page above 1.
     */
    static JsonObject page(int page, int total) {
        JsonObject o = new JsonObject();
        o.addProperty("has_next", page * pageSize < total);
        o.addProperty("has_prev", page > 1);
        return o;
    }

    /**
     * Pages are 1-based. Page 0 or below clamps to the first page, and a page past the end gives
     * an empty list. With pageSize 10 and 25 items, page 3 takes indexes 20 to 24. The result is a
     * new list the caller may change.
     */
    static <T> List<T> slice(List<T> list, int page) {
        int from = Math.max(0, (page - 1) * pageSize);
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize)));
    }

    private String url(String relative) {
        return relative == null ? null : "http://127.0.0.1:" + port() + "/" + relative;
    }

    static String today() {
        return iso(new Date());
    }

    /** Dates go out in the one form the app parses. */
    static String iso(Date date) {
        // A new formatter each call, since SimpleDateFormat is not thread-safe. It uses the
        // default time zone and writes no zone suffix.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    static double round(double value) {
        // Rounds to cents, half up: 1.234 gives 1.23 and 1.236 gives 1.24.
        return Math.round(value * 100) / 100.0;
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula with a mean Earth radius of 6371 km. One degree of latitude comes out
        // near 111.19 km.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static double lat(JsonObject location) {
        // Works for seed locations and for geocoding entries alike, since both carry a coordinates
        // object.
        return location.getAsJsonObject("coordinates").get("latitude").getAsDouble();
    }

    static double lng(JsonObject location) {
        return location.getAsJsonObject("coordinates").get("longitude").getAsDouble();
    }

    private JsonArray companiesData() {
        return data.getAsJsonArray("companies");
    }

    private List<JsonObject> allCompanies() {
        List<JsonObject> list = new ArrayList<>();
        // A new list on every call, so callers may filter or sort it freely. The company objects
        // themselves are the seed's own.
        for (JsonElement e : companiesData()) list.add(e.getAsJsonObject());
        return list;
    }

    private List<JsonObject> allLocations() {
        List<JsonObject> list = new ArrayList<>();
        // Company order, then location order. The address ids built in the constructor follow this
        // order.
        for (JsonObject c : allCompanies()) for (JsonElement l : c.getAsJsonArray("locations")) list.add(l.getAsJsonObject());
        return list;
    }

    private JsonObject companyById(int id) {
        // A missing company_id parses to 0 and ends here as 404, unless some company has id 0.
        for (JsonObject c : allCompanies()) if (c.get("id").getAsInt() == id) return c;
        throw new HttpError(404, "message", "No company " + id);
    }

    /** The place's owner gives an offer a new price. */
    public synchronized void changePrice(int offerId, double price) {
        // Sets discount_price on every offer with that id in any company. After the change, a
        // basket line carrying the old price no longer matches in basket() and is dropped.
        for (JsonObject company : allCompanies())
            for (JsonElement offer : company.getAsJsonArray("offers"))
                if (offer.getAsJsonObject().get("id").getAsInt() == offerId) offer.getAsJsonObject().addProperty("discount_price", price);
    }

    private JsonObject companyOfLocation(int locationId) {
        for (JsonObject c : allCompanies())
            for (JsonElement l : c.getAsJsonArray("locations"))
                if (l.getAsJsonObject().get("id").getAsInt() == locationId) return c;
        throw new HttpError(404, "message", "No location " + locationId);
    }

    private JsonObject locationById(int locationId) {
        for (JsonObject l : allLocations()) if (l.get("id").getAsInt() == locationId) return l;
        throw new HttpError(404, "message", "No location " + locationId);
    }

    /** The time of day ("12:00") opening hours are checked against; null for the clock's. */
    public static volatile String timeOfDay;

    /** Open now, by today's hours in the location's work time. */
    static boolean isOpen(JsonObject location) {
        // The weekday always comes from the local clock, even when timeOfDay is set.
        Calendar now = Calendar.getInstance();
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus 1 into this array.
        String day = days[now.get(Calendar.DAY_OF_WEEK) - 1];
        JsonObject work = location.getAsJsonObject("work_time");
        // work_time must hold "<day>_open" and "<day>_close" strings for every day, or this throws
        // and the call answers 500.
        String open = work.get(day + "_open").getAsString(), close = work.get(day + "_close").getAsString();
        String time = timeOfDay != null ? timeOfDay : String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // Compared as zero-padded "HH:mm" strings, opening inclusive and closing exclusive. With
        // 09:00 to 17:00, 16:59 is open and 17:00 is closed, and equal open and close times mean
        // closed all day.
        return time.compareTo(open) >= 0 && time.compareTo(close) < 0;
    }

    private JsonObject restaurant(JsonObject company, JsonObject location, Double lat, Double lng) {
        JsonObject r = new JsonObject();
        r.add("id", location.get("id"));
        r.add("address", location.get("address"));
        r.add("coordinates", location.get("coordinates"));
        r.addProperty("is_open", isOpen(location));
        r.addProperty("logo_url", url(company.get("logo_url").getAsString()));
        r.add("phone", location.get("phone"));
        r.add("work_time", location.get("work_time"));
        // Without both coordinates the distance is 0. Otherwise it is kilometres rounded to cents.
        r.addProperty("distance", lat == null || lng == null ? 0 : round(distanceKm(lat, lng, lat(location), lng(location))));
        return r;
    }

    private JsonArray locations(JsonObject company, Double lat, Double lng) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement l : company.getAsJsonArray("locations")) list.add(restaurant(company, l.getAsJsonObject(), lat, lng));
        // Nearest first. List.sort is stable, so with no point given (all distances 0) the seed
        // order is kept.
        list.sort(Comparator.comparingDouble(r -> r.get("distance").getAsDouble()));
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    private double nearest(JsonObject company, double lat, double lng) {
        // A company with no locations keeps MAX_VALUE, so byDistance always drops it.
        double best = Double.MAX_VALUE;
        for (JsonElement l : company.getAsJsonArray("locations"))
            best = Math.min(best, distanceKm(lat, lng, lat(l.getAsJsonObject()), lng(l.getAsJsonObject())));
        return best;
    }

    /**
     * Counts accounts following the company. It is synchronized for callers outside a request, and
     * the lock is reentrant when company() calls it inside one.
     */
    public synchronized int followers(int companyId) {
        int n = 0;
        for (Account a : accounts) if (a.follows.contains(companyId)) n++;
        return n;
    }

    /**
     * The company as the app's lists show it. A listed key missing from the seed goes out as null.
     */
    private JsonObject company(Account a, JsonObject c, Double lat, Double lng) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "name", "additional_info", "max_cashback_rate", "is_delivery", "is_dine_in",
                "is_takeaway", "processing_time", "is_old_style_dine_in", "accepting_orders"})
            o.add(key, c.get(key));
        o.addProperty("logo_url", url(c.get("logo_url").getAsString()));
        o.addProperty("background_url", url(c.get("background_url").getAsString()));
        o.add("locations", locations(c, lat, lng));
        // Following and follower count are computed per request from the accounts, not stored in
        // the seed.
        o.addProperty("is_following", a.follows.contains(c.get("id").getAsInt()));
        o.addProperty("followers", followers(c.get("id").getAsInt()));
        JsonObject delivery = c.getAsJsonObject("delivery");
        // The per-kilometre price with two decimals and a decimal point (0.5 gives "0.50"), or
        // null when the company does not deliver.
        o.addProperty("delivery_fee", c.get("is_delivery").getAsBoolean()
                ? String.format(Locale.US, "%.2f", delivery.get("price_per_km").getAsDouble()) : null);
        return o;
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject localization(Map<String, String> p) {
        // The whole table is sent only when the client's date_updated differs from the seed's,
        // compared as exact strings. An unknown code gets the English table.
        String code = required(p, "code");
        JsonObject o = new JsonObject();
        String updated = data.get("date_updated").getAsString();
        o.addProperty("date_updated", updated);
        boolean known = data.getAsJsonObject("localization").has(code);
        o.add("localization", updated.equals(p.get("date_updated")) ? JsonNull.INSTANCE
                : data.getAsJsonObject("localization").get(known ? code : "en"));
        return o;
    }

    private JsonObject token(Account a) {
        // Removing by identity drops this account's earlier tokens before the new one is issued.
        tokens.values().removeIf(x -> x == a);
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return object("token", new com.google.gson.JsonPrimitive(token));
    }

    private Account byEmail(String email) {
        // Case-insensitive. The first match in registration order wins.
        for (Account a : accounts) if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    /**
     * A facebook_id, when present, decides on its own: the password is not checked, and an unknown
     * id gets 404 with the registration text. Email sign-in gives the same 400 for an unknown
     * address and a wrong password, and an account registered without a password cannot sign in by
     * email.
     */
    private JsonObject login(Map<String, String> p) {
        String facebookId = p.get("facebook_id");
        String language = p.getOrDefault("language", "en");
        if (facebookId != null) {
            for (Account a : accounts) if (facebookId.equals(a.facebookId)) return token(a);
            throw new HttpError(404, "message", loc(language, "reg.registration"));
        }
        Account a = byEmail(required(p, "email"));
        if (a == null || a.password == null || !a.password.equals(p.get("password")))
            throw new HttpError(400, "message", "Wrong email or password");
        return token(a);
    }

    private JsonObject register(Map<String, String> p) {
        // Trimmed before the '@' check and the duplicate check, and the duplicate check ignores
        // case.
        String email = required(p, "email").trim();
        if (!email.contains("@")) throw new HttpError(400, "message", "Invalid email address");
        if (byEmail(email) != null) throw new HttpError(400, "message", "This email is already registered");
        Account a = new Account();
        // The account id comes from the shared counter, so the first account on a fresh server
        // gets 1001 and the referral code "Q1001".
        a.id = String.valueOf(++nextId);
        a.email = email;
        a.password = p.get("password");
        a.name = required(p, "name");
        a.surname = required(p, "surname");
        a.language = p.getOrDefault("language", "en");
        a.facebookId = p.get("facebook_id");
        a.referralCode = "Q" + a.id;
        // A promo that matches another account's referral code credits invite_credit to both
        // accounts. The new account is added only afterwards, so its own code can never match
        // here.
        String promo = p.getOrDefault("promo", "").trim();
        if (!promo.isEmpty()) {
            for (Account other : accounts)
                if (promo.equalsIgnoreCase(other.referralCode)) {
                    double credit = data.getAsJsonObject("country").get("invite_credit").getAsDouble();
                    addCredit(other, credit, "invite.title");
                    addCredit(a, credit, "invite.title");
                }
        }
        accounts.add(a);
        return token(a);
    }

    private void addCredit(Account a, double amount, String titleKey) {
        // The balance is kept rounded. The entry records the unrounded amount, dated today, at the
        // front of the list.
        a.credit = round(a.credit + amount);
        JsonObject entry = new JsonObject();
        entry.addProperty("title_key", titleKey);
        entry.addProperty("amount", amount);
        entry.addProperty("date", today());
        a.credits.add(0, entry);
    }

    /**
     * Profile plus totals derived from this account's stored orders.
     */
    private JsonObject user(Account a) {
        JsonObject o = new JsonObject();
        JsonObject country = data.getAsJsonObject("country");
        String currency = country.getAsJsonObject("currency").get("code").getAsString();
        double economy = 0;
        int total = 0;
        for (Order order : orders)
            if (order.account == a && !"DECLINED".equals(order.status) && !"AWAITING_CARD".equals(order.status)) {
                total++;
                for (JsonObject item : order.offers)
                    economy += (item.get("price").getAsDouble() - item.get("discount_price").getAsDouble()) * item.get("quantity").getAsInt();
            }
        o.addProperty("user_id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("surname", a.surname);
        o.addProperty("email", a.email);
        o.addProperty("email_confirmed", a.emailConfirmed);
        o.addProperty("phone", a.phone);
        o.addProperty("birthday", a.birthday);
        o.addProperty("language", a.language);
        o.addProperty("user_language_code", a.language);
        // user_language_name is set only when the account's language is in the seed's list, and is
        // left out otherwise.
        for (JsonElement l : data.getAsJsonArray("languages"))
            if (l.getAsJsonObject().get("code").getAsString().equals(a.language))
                o.add("user_language_name", l.getAsJsonObject().get("name"));
        o.addProperty("economy", round(economy));
        o.addProperty("economy_currency", currency);
        o.addProperty("qfer_credit", round(a.credit));
        o.addProperty("qfer_credit_currency", currency);
        o.addProperty("qfer_credit_conversion_rate", 1.0);
        o.addProperty("qfer_credit_conversion_currency", currency);
        o.addProperty("total_orders", total);
        o.addProperty("is_card_saved", a.cardSaved);
        o.addProperty("referral_code", a.referralCode);
        o.addProperty("share_url", "http://127.0.0.1:" + port() + "/invite/" + a.referralCode);
        o.addProperty("registration_date", iso(a.registered));
        return o;
    }

    /**
     * Only fields present in the call change. Fields are applied in order, so a birthday error
     * after a name change leaves the name changed.
     */
    private JsonObject updateUser(Account a, Map<String, String> p) {
        boolean checkEmail = false;
        // An email change, compared ignoring case, to a taken address is refused before anything
        // else changes. A free address is taken unconfirmed, and check_email is set to true.
        if (p.containsKey("email") && !p.get("email").equalsIgnoreCase(a.email)) {
            Account other = byEmail(p.get("email"));
            if (other != null) throw new HttpError(400, "message", "This email is already registered");
            a.email = p.get("email");
            a.emailConfirmed = false;
            checkEmail = true;
        }
        if (p.containsKey("name")) a.name = p.get("name");
        if (p.containsKey("surname")) a.surname = p.get("surname");
        if (p.containsKey("language")) a.language = p.get("language");
        // the app sends the birthday as d.M.yyyy
        if (p.containsKey("birthday")) {
            try {
                // Parsed leniently, which is SimpleDateFormat's default, so a day past the month's
                // end rolls over into the next month. "5.3.1990" is stored as
                // "1990-03-05T00:00:00".
                a.birthday = iso(new SimpleDateFormat("d.M.yyyy", Locale.US).parse(p.get("birthday")));
            } catch (java.text.ParseException e) {
                throw new HttpError(400, "message", "Birthday " + p.get("birthday"));
            }
        }
        if (p.containsKey("phone")) a.phone = p.get("phone");
        // Localized in the account's language, which may be the one this same call just set.
        JsonObject o = message(loc(a.language, "alert.ok"));
        o.addProperty("check_email", checkEmail);
        o.addProperty("status", "1");
        return o;
    }

    private JsonObject openApp(Map<String, String> p) {
        JsonObject o = new JsonObject();
        // An update is required only when app_version is strictly lower than the seed's minimum.
        // update_link is empty otherwise.
        boolean old = compareVersions(required(p, "app_version"), data.get("min_app_version").getAsString()) < 0;
        o.addProperty("update_required", old);
        o.addProperty("update_link", old ? data.get("update_link").getAsString() : "");
        return o;
    }

    /**
     * Compares dot-separated numbers part by part, and a missing part counts as 0. "1.10" against
     * "1.9" compares 10 with 9 and is greater. "1.2" equals "1.2.0". Each non-digit becomes a 0
     * digit, so "2b" reads as 20. An empty part, as in "1..2", throws NumberFormatException.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int v = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (u != v) return Integer.compare(u, v);
        }
        return 0;
    }

    private JsonObject promo(Account a, Map<String, String> p, String lang) {
        // Codes are matched trimmed and upper-cased, so "  spring " and "SPRING" are the same
        // code.
        String code = required(p, "promo_code").trim().toUpperCase(Locale.US);
        JsonObject codes = data.getAsJsonObject("promo_codes");
        if (!codes.has(code)) throw new HttpError(400, "message", "Unknown promo code");
        // Each account can redeem a given code once. The code is recorded before the credit is
        // added.
        if (a.promoCodes.contains(code)) throw new HttpError(400, "message", "This promo code was already used");
        a.promoCodes.add(code);
        addCredit(a, codes.get(code).getAsDouble(), "profile.promo_code");
        // The amount is shown in Java's double text, for example "+5.0".
        return message(loc(lang, "promo.title") + ": +" + codes.get(code).getAsDouble());
    }

    // ---------------------------------------------------------------- companies

    private JsonObject banners() {
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("banners")) {
            // A copy, so turning image_url into an absolute URL leaves the seed's relative path
            // intact for later calls.
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.addProperty("image_url", url(b.get("image_url").getAsString()));
            list.add(b);
        }
        o.add("banners", list);
        return o;
    }

    /** Companies farther than this from the asked point are not near it. */
    static final double NEARBY_KM = 100;

    /**
     * Filters and sorts the given list in place and returns it. Companies whose nearest location
     * is beyond NEARBY_KM are dropped, and ties keep seed order because the sort is stable.
     */
    private List<JsonObject> byDistance(List<JsonObject> companies, double lat, double lng) {
        companies.removeIf(c -> nearest(c, lat, lng) > NEARBY_KM);
        companies.sort(Comparator.comparingDouble(c -> nearest(c, lat, lng)));
        return companies;
    }

    private JsonObject companyPage(Account a, List<JsonObject> list, int page, double lat, double lng) {
        JsonObject o = new JsonObject();
        JsonArray array = new JsonArray();
        // Only the requested page is expanded to full company objects. total_available counts the
        // whole filtered list.
        for (JsonObject c : slice(list, page)) array.add(company(a, c, lat, lng));
        o.add("companies", array);
        o.add("page", page(page, list.size()));
        o.addProperty("total_available", list.size());
        boolean unfollowed = false;
        // Looks at every nearby company, not just this page or this filter, so the flag stays true
        // while any nearby company is unfollowed.
        for (JsonObject c : byDistance(allCompanies(), lat, lng)) unfollowed |= !a.follows.contains(c.get("id").getAsInt());
        o.addProperty("is_company_to_follow", unfollowed);
        return o;
    }

    /**
     * filter, latitude and longitude are all needed. Companies are first limited to those nearby
     * and put nearest first, then filtered. An unknown filter keeps them all.
     */
    private JsonObject companies(Account a, Map<String, String> p) {
        String filter = required(p, "filter");
        double lat = doubleParam(p, "latitude"), lng = doubleParam(p, "longitude");
        int page = intParam(p, "page", 1);
        List<JsonObject> list = byDistance(allCompanies(), lat, lng);
        String from = p.get("by_registration_date_from");
        Predicate<JsonObject> keep;
        switch (filter) {
            case "FOLLOW": keep = c -> a.follows.contains(c.get("id").getAsInt()); break;
            case "UNFOLLOW": keep = c -> !a.follows.contains(c.get("id").getAsInt()); break;
            case "WITH_DELIVERY": keep = c -> c.get("is_delivery").getAsBoolean(); break;
            case "NEW": {
                // Uses the yyyy-MM-dd part of by_registration_date_from, or the date 30 days back
                // when it is absent. registration_date must start with that same form, since the
                // comparison is on strings.
                String since = from != null ? from.substring(0, Math.min(10, from.length())) : daysAgo(30);
                keep = c -> c.get("registration_date").getAsString().compareTo(since) >= 0;
                break;
            }
            default: keep = c -> true;
        }
        // companies that joined since the given date, for the new-companies popup
        if (filter.equals("UNFOLLOW") && from != null) keep = keep.and(c -> registeredSince(c, from));
        boolean newAvailable = false;
        // Worked out before filtering, over every nearby company: true when any company registered
        // since the date is still unfollowed.
        for (JsonObject c : list) newAvailable |= from != null && registeredSince(c, from) && !a.follows.contains(c.get("id").getAsInt());
        list.removeIf(keep.negate());
        // Most popular first. The sort is stable, so equal popularity keeps distance order.
        if (filter.equals("POPULAR")) list.sort(Comparator.comparingInt((JsonObject c) -> -c.get("popularity").getAsInt()));
        JsonObject o = companyPage(a, list, page, lat, lng);
        // closedMessage reaches only the FOLLOW list.
        if (filter.equals("FOLLOW") && closedMessage != null) o.addProperty("not_accepting_orders", closedMessage);
        if (from != null) o.addProperty("is_new_companies_available", newAvailable);
        return o;
    }

    static boolean registeredSince(JsonObject company, String from) {
        // Compares against the first ten characters of the given timestamp, its yyyy-MM-dd part.
        return company.get("registration_date").getAsString().compareTo(from.substring(0, Math.min(10, from.length()))) >= 0;
    }

    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        // The local date, in the same yyyy-MM-dd form that registration dates are compared in.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private JsonObject search(Account a, Map<String, String> p) {
        List<String> words = new ArrayList<>();
        // Keywords are comma-separated and lower-cased. Blank ones are dropped, and the rest are
        // trimmed.
        for (String w : p.getOrDefault("keywords", "").toLowerCase(Locale.ROOT).split(",")) if (!w.isBlank()) words.add(w.trim());
        int tag = intParam(p, "tag_id", 0);
        double lat = doubleParam(p, "latitude"), lng = doubleParam(p, "longitude");
        List<JsonObject> list = byDistance(allCompanies(), lat, lng);
        list.removeIf(c -> {
            // tag_id 0, or absent, means any tag. Otherwise the company must list that tag id.
            if (tag != 0) {
                boolean tagged = false;
                for (JsonElement t : c.getAsJsonArray("tags")) tagged |= t.getAsInt() == tag;
                if (!tagged) return true;
            }
            String text = (c.get("name").getAsString() + " " + c.get("additional_info").getAsString()).toLowerCase(Locale.ROOT);
            for (JsonElement t : c.getAsJsonArray("tags")) text += " " + tagTitle(t.getAsInt()).toLowerCase(Locale.ROOT);
            // Every keyword must appear as a substring of the name, the additional info or a tag
            // title, so "piz,veg" needs both.
            for (String w : words) if (!text.contains(w)) return true;
            return false;
        });
        return companyPage(a, list, intParam(p, "page", 1), lat, lng);
    }

    private String tagTitle(int id) {
        for (JsonElement t : data.getAsJsonArray("tags"))
            if (t.getAsJsonObject().get("id").getAsInt() == id) return t.getAsJsonObject().get("title").getAsString();
        // An unknown tag id adds an empty title, so it matches nothing.
        return "";
    }

    private JsonObject follow(Account a, Map<String, String> p) {
        // Each id must name a company, or the call stops with 404. Ids before the bad one are
        // already followed by then.
        for (String id : required(p, "company_id_list").split(",")) {
            if (id.isBlank()) continue;
            int companyId = Integer.parseInt(id.trim());
            companyById(companyId);
            // A company already followed is not added twice.
            if (!a.follows.contains(companyId)) a.follows.add(companyId);
        }
        return status("1");
    }

    private JsonObject unfollow(Account a, Map<String, String> p) {
        // Takes company_id_list as one number. The Integer cast selects remove(Object), so the id
        // value is removed, not the list index.
        a.follows.remove((Integer) intParam(p, "company_id_list", 0));
        return status("1");
    }

    private JsonObject closest(Map<String, String> p, String lang) {
        JsonObject company = companyById(intParam(p, "company_id", 0));
        double lat = doubleParam(p, "latitude"), lng = doubleParam(p, "longitude");
        JsonArray all = locations(company, lat, lng);
        JsonArray near = new JsonArray();
        boolean delivery = "DELIVERY".equals(p.get("order_type"));
        // the distance is given in metres, a place's distance in km
        double max = company.getAsJsonObject("delivery").get("max_delivery_distance").getAsDouble() / 1000;
        for (JsonElement r : all)
            if (!delivery || r.getAsJsonObject().get("distance").getAsDouble() <= max) near.add(r);
        JsonObject o = object("locations", near);
        // The message is null whenever at least one location is left.
        o.addProperty("message", near.size() == 0 ? loc(lang, "pay.choose.delivery.location.not.working") : null);
        return o;
    }

    private JsonObject map(Map<String, String> p) {
        double lat = doubleParam(p, "latitude"), lng = doubleParam(p, "longitude");
        // The radius is in metres. Missing, it is 0, and only a location exactly at the point
        // would match.
        double radiusKm = intParam(p, "radius", 0) / 1000.0;
        JsonArray list = new JsonArray();
        for (JsonObject c : allCompanies())
            for (JsonElement l : c.getAsJsonArray("locations"))
                if (distanceKm(lat, lng, lat(l.getAsJsonObject()), lng(l.getAsJsonObject())) <= radiusKm)
                    list.add(restaurant(c, l.getAsJsonObject(), lat, lng));
        return object("locations", list);
    }

    // ---------------------------------------------------------------- offers, stamps, menu

    private JsonObject itemTexts(JsonObject item) {
        // Used for offers, stamps, menu items and menu categories alike. The code is "item-<id>"
        // and subtitle repeats the description.
        JsonObject t = new JsonObject();
        t.addProperty("code", "item-" + item.get("id").getAsInt());
        t.add("title", item.get("title"));
        t.add("description", item.get("description"));
        t.add("subtitle", item.get("description"));
        return t;
    }

    private boolean servesOrderType(JsonObject company, String orderType) {
        // No order type means any. Any value other than DELIVERY or TAKEAWAY is checked as
        // dine-in.
        if (orderType == null || orderType.isEmpty()) return true;
        switch (orderType) {
            case "DELIVERY": return company.get("is_delivery").getAsBoolean();
            case "TAKEAWAY": return company.get("is_takeaway").getAsBoolean();
            default: return company.get("is_dine_in").getAsBoolean();
        }
    }

    /** One offer or stamp as the lists show it; open=true gives locations as objects. */
    private JsonObject item(Account a, JsonObject company, JsonObject raw, String kind, boolean open, Double lat, Double lng) {
        JsonObject o = new JsonObject();
        int id = raw.get("id").getAsInt();
        boolean offer = kind.equals("offers");
        o.addProperty("id", id);
        o.add("company_id", company.get("id"));
        o.add("company_name", company.get("name"));
        // The seed's date gets an end-of-day time, so an offer lasts through its last day.
        o.addProperty("date_end", raw.get("date_end").getAsString() + "T23:59:59");
        o.add("left", raw.get("left"));
        o.addProperty("logo_url", url(company.get("logo_url").getAsString()));
        o.add("is_delivery", company.get("is_delivery"));
        o.add("is_takeaway", company.get("is_takeaway"));
        o.add("is_dine_in", company.get("is_dine_in"));
        o.add("price", raw.get("price"));
        o.add("currency", data.getAsJsonObject("country").get("currency"));
        // Offers earn cashback on their discount price, stamps on their price, times the company's
        // rate. A discount price of 8 at rate 0.05 gives 0.4.
        o.addProperty("cashback", round(raw.get(offer ? "discount_price" : "price").getAsDouble() * company.get("cashback_rate").getAsDouble()));
        JsonArray images = new JsonArray();
        JsonObject image = new JsonObject();
        image.addProperty("nr", 1);
        image.addProperty("url", url("img/" + kind + "-" + id + ".png"));
        images.add(image);
        o.add("images", images);
        // The same flag goes out as "favourite" and, for offers, also as "is_favorited".
        boolean favourite = (offer ? a.favouriteOffers : a.favouriteStamps).contains(id);
        o.addProperty("favourite", favourite);
        if (offer) {
            o.add("discount_price", raw.get("discount_price"));
            o.addProperty("is_favorited", favourite);
            o.add("is_new", raw.get("is_new"));
            o.add("is_popular", raw.get("is_popular"));
            // Expiring soon means ending within the next 30 days, compared as yyyy-MM-dd strings,
            // so offers already past their end also count.
            o.addProperty("is_expiring_soon", raw.get("date_end").getAsString().compareTo(daysAhead(30)) <= 0);
            o.add("offer_texts", itemTexts(raw));
            o.addProperty("offer_type", "DISCOUNT");
            o.add("tags", raw.get("tags"));
            o.add("offer_description", raw.get("description"));
        } else {
            o.add("stamp_texts", itemTexts(raw));
            o.add("total_nr", raw.get("total_nr"));
            // Stamps collected so far come from this account's counts, or 0.
            o.addProperty("current_nr", a.stampCounts.getOrDefault(id, 0));
            o.add("stamp_description", raw.get("description"));
        }
        // Opened items carry full locations and the company. List entries carry only location ids,
        // to keep pages small.
        if (open) {
            o.add("locations", locations(company, lat, lng));
            o.add("company", company(a, company, lat, lng));
        } else {
            JsonArray ids = new JsonArray();
            for (JsonElement l : company.getAsJsonArray("locations")) ids.add(l.getAsJsonObject().get("id"));
            o.add("locations", ids);
        }
        return o;
    }

    static String daysAhead(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * A null filter passes everything, and so does any filter not named below. FAVOURITE and
     * FAVORITE are treated alike.
     */
    private boolean passes(Account a, JsonObject raw, String kind, String filter) {
        if (filter == null) return true;
        int id = raw.get("id").getAsInt();
        switch (filter) {
            case "POPULAR": return raw.has("is_popular") && raw.get("is_popular").getAsBoolean();
            case "NEW": return raw.has("is_new") && raw.get("is_new").getAsBoolean();
            case "FAVOURITE": case "FAVORITE": return (kind.equals("offers") ? a.favouriteOffers : a.favouriteStamps).contains(id);
            // the stamp cards the user has stamps on
            case "STARTED": return a.stampCounts.getOrDefault(id, 0) > 0;
            default: return true;
        }
    }

    /**
     * The page goes under the key for its kind, and the other two keys get empty arrays.
     * total_available counts all items before paging.
     */
    private JsonObject offerObject(List<JsonObject> items, String kind, int page, JsonArray locations) {
        JsonObject o = new JsonObject();
        JsonArray array = new JsonArray();
        for (JsonObject i : slice(items, page)) array.add(i);
        o.add("offers", kind.equals("offers") ? array : new JsonArray());
        o.add("stamps", kind.equals("stamps") ? array : new JsonArray());
        o.add("menu_items", kind.equals("menu_items") ? array : new JsonArray());
        o.add("page", page(page, items.size()));
        o.addProperty("total_available", items.size());
        o.add("locations", locations);
        o.addProperty("seller_info", "");
        return o;
    }

    private JsonObject locationItems(Account a, Map<String, String> p, String kind) {
        JsonObject location = locationById(intParam(p, "location_id", 0));
        JsonObject company = companyOfLocation(location.get("id").getAsInt());
        List<JsonObject> items = new ArrayList<>();
        // A company that does not serve the asked order type gives no items, yet its locations are
        // still sent.
        if (servesOrderType(company, p.get("order_type")))
            for (JsonElement e : company.getAsJsonArray(kind))
                if (passes(a, e.getAsJsonObject(), kind, p.get("filter")))
                    items.add(item(a, company, e.getAsJsonObject(), kind, false, lat(location), lng(location)));
        return offerObject(items, kind, intParam(p, "page", 1), locations(company, lat(location), lng(location)));
    }

    /**
     * Gathers items from every company within NEARBY_KM of the point, nearest company first.
     * latitude and longitude are needed.
     */
    private JsonObject userItems(Account a, Map<String, String> p, String kind) {
        double lat = doubleParam(p, "latitude"), lng = doubleParam(p, "longitude");
        List<JsonObject> items = new ArrayList<>();
        JsonArray locations = new JsonArray();
        for (JsonObject c : byDistance(allCompanies(), lat, lng)) {
            boolean any = false;
            for (JsonElement e : c.getAsJsonArray(kind))
                if (passes(a, e.getAsJsonObject(), kind, p.get("filter"))) {
                    items.add(item(a, c, e.getAsJsonObject(), kind, false, lat, lng));
                    any = true;
                }
            // Locations are added only for companies that contributed at least one item.
            if (any) locations.addAll(locations(c, lat, lng));
        }
        return offerObject(items, kind, intParam(p, "page", 1), locations);
    }

    /**
     * Returns the first company holding an item with this id and kind, as {company, item}.
     * Otherwise it answers 404.
     */
    private JsonObject[] findItem(int id, String kind) {
        for (JsonObject c : allCompanies())
            for (JsonElement e : c.getAsJsonArray(kind))
                if (e.getAsJsonObject().get("id").getAsInt() == id) return new JsonObject[]{c, e.getAsJsonObject()};
        throw new HttpError(404, "message", "No such item " + id);
    }

    private JsonObject openItem(Account a, int id, String kind) {
        JsonObject[] found = findItem(id, kind);
        // Distances are taken from the company's first location. A company with no locations
        // throws here, and the call answers 500.
        JsonObject first = found[0].getAsJsonArray("locations").get(0).getAsJsonObject();
        return item(a, found[0], found[1], kind, true, lat(first), lng(first));
    }

    private JsonObject favourite(Account a, Map<String, String> p, boolean add) {
        // An offer when offer_id is present, otherwise a stamp. An id that matches no item answers
        // 404 before anything changes.
        boolean offer = p.containsKey("offer_id");
        int id = intParam(p, offer ? "offer_id" : "stamp_id", 0);
        findItem(id, offer ? "offers" : "stamps");
        List<Integer> list = offer ? a.favouriteOffers : a.favouriteStamps;
        // Removing first keeps the list free of duplicates. A re-added id moves to the end.
        list.remove((Integer) id);
        if (add) list.add(id);
        return status("1");
    }

    private List<JsonObject> categories(JsonObject company) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : company.getAsJsonArray("menu")) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject menuItem(JsonObject company, JsonObject raw) {
        JsonObject o = new JsonObject();
        o.add("id", raw.get("id"));
        o.add("company_id", company.get("id"));
        o.add("company_name", company.get("name"));
        o.addProperty("image", url("img/menu-" + raw.get("id").getAsInt() + ".png"));
        o.add("menu_item_texts", itemTexts(raw));
        o.add("currency", data.getAsJsonObject("country").get("currency"));
        o.add("price", raw.get("price"));
        return o;
    }

    private List<JsonObject> itemsUnder(JsonObject company, int categoryId) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject cat : categories(company)) {
            // Category 0 means the popular items of every category. Otherwise items come from that
            // category and its direct children only: with 5 → 7 → 9, asking for 5 leaves out 9's
            // items.
            boolean inside = categoryId == 0 || cat.get("id").getAsInt() == categoryId
                    || (!cat.get("parent").isJsonNull() && cat.get("parent").getAsInt() == categoryId);
            for (JsonElement i : cat.getAsJsonArray("items"))
                if (inside && (categoryId != 0 || i.getAsJsonObject().get("popular").getAsBoolean()))
                    items.add(menuItem(company, i.getAsJsonObject()));
        }
        return items;
    }

    private JsonObject menuItems(Map<String, String> p) {
        JsonObject location = locationById(intParam(p, "location_id", 0));
        JsonObject company = companyOfLocation(location.get("id").getAsInt());
        List<JsonObject> items = servesOrderType(company, p.get("order_type"))
                ? itemsUnder(company, intParam(p, "category_id", 0)) : new ArrayList<>();
        return offerObject(items, "menu_items", intParam(p, "page", 1), locations(company, lat(location), lng(location)));
    }

    private JsonObject menuCategories(Map<String, String> p) {
        JsonObject company = companyOfLocation(intParam(p, "location_id", 0));
        int parent = intParam(p, "category_id", 0);
        JsonArray list = new JsonArray();
        for (JsonObject cat : categories(company)) {
            // Category 0 lists the top level, the categories with a null parent. Otherwise it
            // lists the direct children of the given category.
            boolean child = parent == 0 ? cat.get("parent").isJsonNull()
                    : !cat.get("parent").isJsonNull() && cat.get("parent").getAsInt() == parent;
            if (!child) continue;
            int subcategories = 0;
            for (JsonObject other : categories(company))
                if (!other.get("parent").isJsonNull() && other.get("parent").getAsInt() == cat.get("id").getAsInt()) subcategories++;
            JsonObject o = new JsonObject();
            o.add("company_id", company.get("id"));
            o.add("id", cat.get("id"));
            // a category's own items; those of its subcategories are counted there
            o.addProperty("item_count", cat.getAsJsonArray("items").size());
            o.addProperty("subcategory_count", subcategories);
            o.add("menu_category_texts", itemTexts(cat));
            list.add(o);
        }
        JsonObject o = object("categories", list);
        // Counts popular items across every category, whichever level was asked for.
        o.addProperty("popular_menu_items_count", itemsUnder(company, 0).size());
        return o;
    }

    // ---------------------------------------------------------------- addresses

    private JsonObject nearestAddress(double lat, double lng) {
        // A linear scan over the geocoding entries. The first one at the smallest distance wins.
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonObject a : addresses.values()) {
            double km = distanceKm(lat, lng, lat(a), lng(a));
            if (km < bestKm) {
                bestKm = km;
                best = a;
            }
        }
        return best;
    }

    private JsonObject geocode(Map<String, String> p) {
        JsonObject o = new JsonObject();
        // Both coordinates are needed. The answer is the address of the nearest seeded location,
        // however far away it is.
        o.add("address", nearestAddress(doubleParam(p, "latitude"), doubleParam(p, "longitude")).get("address"));
        return o;
    }

    private JsonObject predictions(Map<String, String> p) {
        // Case-insensitive substring match, so an empty input matches every address.
        String input = p.getOrDefault("input", "").toLowerCase(Locale.ROOT);
        Double lat = doubleParam(p, "latitude"), lng = doubleParam(p, "longitude");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : addresses.values())
            if (a.get("address").getAsString().toLowerCase(Locale.ROOT).contains(input)) found.add(a);
        // Sorted by distance only when both coordinates are given. Otherwise entries keep their id
        // order.
        if (lat != null && lng != null) found.sort(Comparator.comparingDouble(a -> distanceKm(lat, lng, lat(a), lng(a))));
        JsonArray list = new JsonArray();
        for (JsonObject a : found) {
            JsonObject o = new JsonObject();
            o.add("description", a.get("address"));
            o.add("place_id", a.get("place_id"));
            // Coordinates are included unless with_coordinates is given as anything other than 1.
            if (intParam(p, "with_coordinates", 1) == 1) {
                o.addProperty("latitude", lat(a));
                o.addProperty("longitude", lng(a));
            }
            list.add(o);
        }
        return object("predictions", list);
    }

    private JsonObject place(Map<String, String> p) {
        // Exact place_id match. The distance is always sent as 0.
        for (JsonObject a : addresses.values())
            if (a.get("place_id").getAsString().equals(p.get("place_id"))) {
                JsonObject o = new JsonObject();
                o.add("address", a.get("address"));
                o.add("coordinates", a.get("coordinates"));
                o.addProperty("distance", 0);
                return o;
            }
        throw new HttpError(404, "message", "Unknown place");
    }

    // ---------------------------------------------------------------- basket and orders

    private JsonObject deliveryFee(Map<String, String> p) {
        JsonObject location = locationById(intParam(p, "location_id", 0));
        // A copy of the company's delivery settings, so adding delivery_fee does not touch the
        // seed.
        JsonObject delivery = companyOfLocation(location.get("id").getAsInt()).getAsJsonObject("delivery").deepCopy();
        double km = distanceKm(doubleParam(p, "delivery_latitude"), doubleParam(p, "delivery_longitude"), lat(location), lng(location));
        double total = doubleParam(p, "total_price");
        double free = delivery.get("free_delivery_price").getAsDouble();
        // Delivery is free when the total reaches free_delivery_price and that price is above 0,
        // so 0 turns free delivery off. Otherwise the fee is km × price_per_km, rounded: 4 km at
        // 0.5 gives 2.0.
        delivery.addProperty("delivery_fee", total >= free && free > 0 ? 0 : round(km * delivery.get("price_per_km").getAsDouble()));
        return delivery;
    }

    private JsonObject deliveryTime(Map<String, String> p) {
        JsonObject location = locationById(intParam(p, "location_id", 0));
        JsonObject company = companyOfLocation(location.get("id").getAsInt());
        double km = distanceKm(doubleParam(p, "latitude"), doubleParam(p, "longitude"), lat(location), lng(location));
        JsonObject o = new JsonObject();
        // minutes: preparing, then 3 minutes per kilometre on the road
        o.addProperty("delivery_time", Math.round(company.get("processing_time").getAsInt() + km * 3));
        return o;
    }

    /** The basket's items that still match the catalogue (same id and price), in catalogue form. */
    private Order basket(Account a, Map<String, String> p) {
        JsonObject location = locationById(intParam(p, "location_id", 0));
        JsonObject company = companyOfLocation(location.get("id").getAsInt());
        JsonObject sent = new JsonParser().parse(required(p, "order")).getAsJsonObject();
        Order order = new Order();
        order.account = a;
        order.company = company;
        order.location = location;
        order.locationId = location.get("id").getAsInt();
        order.orderType = p.getOrDefault("order_type", "DINEIN");
        for (String kind : new String[]{"offers", "stamps", "menu_items"}) {
            if (!sent.has(kind)) continue;
            for (JsonElement e : sent.getAsJsonArray(kind)) {
                JsonObject s = e.getAsJsonObject();
                int id = s.get("id").getAsInt();
                JsonObject raw = null;
                if (kind.equals("menu_items")) {
                    for (JsonObject cat : categories(company))
                        for (JsonElement i : cat.getAsJsonArray("items"))
                            if (i.getAsJsonObject().get("id").getAsInt() == id) raw = i.getAsJsonObject();
                } else {
                    for (JsonElement i : company.getAsJsonArray(kind))
                        if (i.getAsJsonObject().get("id").getAsInt() == id) raw = i.getAsJsonObject();
                }
                if (raw == null) continue;
                double catalogue = raw.get(kind.equals("offers") ? "discount_price" : "price").getAsDouble();
                // A missing, null or stale price drops the line. Prices count as equal within
                // 0.001, so a client that shows an old price loses that line after changePrice.
                if (!s.has("price") || s.get("price").isJsonNull() || Math.abs(s.get("price").getAsDouble() - catalogue) > 0.001) continue;
                // A missing quantity counts as 1, and 0 or a negative quantity is raised to 1.
                int quantity = s.has("quantity") ? Math.max(1, s.get("quantity").getAsInt()) : 1;
                JsonObject line = kind.equals("menu_items") ? menuItem(company, raw) : item(a, company, raw, kind, false, null, null);
                line.addProperty("quantity", quantity);
                // Every kind gets discount_price (the price, for stamps and menu items), so
                // lines() and user() can read all lines the same way.
                line.add("discount_price", raw.get(kind.equals("offers") ? "discount_price" : "price"));
                line.add("title", raw.get("title"));
                order.total += catalogue * quantity;
                (kind.equals("offers") ? order.offers : kind.equals("stamps") ? order.stamps : order.menuItems).add(line);
            }
        }
        if (sent.has("delivery_address") && !sent.get("delivery_address").isJsonNull())
            order.address = sent.get("delivery_address").getAsString();
        // The delivery charge is added only for DELIVERY with a delivery latitude.
        // delivery_longitude must then be present too.
        if ("DELIVERY".equals(order.orderType) && sent.has("delivery_latitude") && !sent.get("delivery_latitude").isJsonNull()) {
            JsonObject delivery = company.getAsJsonObject("delivery");
            double km = distanceKm(sent.get("delivery_latitude").getAsDouble(), sent.get("delivery_longitude").getAsDouble(), lat(location), lng(location));
            double free = delivery.get("free_delivery_price").getAsDouble();
            // The free-delivery check uses the item total before the fee. Items at 18 with free
            // delivery from 20, and 3 km at 0.5, come to 19.5. Items at 25 stay at 25.
            if (!(order.total >= free && free > 0)) order.total += km * delivery.get("price_per_km").getAsDouble();
        }
        order.total = round(order.total);
        // Cashback is on the rounded total, delivery charge included.
        order.cashback = round(order.total * company.get("cashback_rate").getAsDouble());
        return order;
    }

    /**
     * Prices the basket without storing it, so the client sees which lines survived. The page
     * block reports no other page.
     */
    private JsonObject synchronize(Account a, Map<String, String> p) {
        Order order = basket(a, p);
        JsonObject o = new JsonObject();
        JsonArray offers = new JsonArray(), stamps = new JsonArray(), menu = new JsonArray();
        order.offers.forEach(offers::add);
        order.stamps.forEach(stamps::add);
        order.menuItems.forEach(menu::add);
        o.add("offers", offers);
        o.add("stamps", stamps);
        o.add("menu_items", menu);
        o.addProperty("cashback", order.cashback);
        o.add("seller_info", order.company.get("seller_info"));
        o.add("page", page(1, 0));
        o.add("locations", new JsonArray());
        return o;
    }

    private long now() {
        // clockAhead shifts order times and countdowns, not isOpen or date strings.
        return System.currentTimeMillis() + clockAhead;
    }

    private String pickupCode() {
        // Four digits from 1000 to 9999, taken from the current counter: with nextId 1001, 1001 ×
        // 7919 % 9000 = 6919, so the code is "7919". Different orders can share a code.
        return String.format(Locale.US, "%04d", 1000 + (nextId * 7919) % 9000);
    }

    /**
     * Builds a basket and gives it a fresh id and creation time. Status and storage are left to
     * the caller.
     */
    private Order place(Account a, Map<String, String> p, String paymentMethod) {
        Order order = basket(a, p);
        order.id = ++nextId;
        order.paymentMethod = paymentMethod;
        order.phone = p.getOrDefault("phone", "");
        order.notes = p.getOrDefault("notes", "");
        order.created = now();
        return order;
    }

    /**
     * Marks an order paid. The countdown restarts at payment time, stamps are counted by quantity,
     * and cashback above 0 is credited.
     */
    private void paid(Order order) {
        order.status = "PAID";
        order.code = pickupCode();
        order.created = now();
        for (JsonObject stamp : order.stamps) {
            int id = stamp.get("id").getAsInt();
            order.account.stampCounts.merge(id, stamp.get("quantity").getAsInt(), Integer::sum);
        }
        if (order.cashback > 0) addCredit(order.account, order.cashback, "pay.order.cashback.title");
    }

    /**
     * accepting_orders is checked first. A basket that is empty after price checks asks the client
     * to synchronize and is not stored, though an id has already been used. Credit payments settle
     * at once. Any other method is stored awaiting the card form, and serializeCard decides the
     * outcome.
     */
    private JsonObject buy(Account a, Map<String, String> p, String lang) {
        if (!order(companyOfLocation(intParam(p, "location_id", 0))))
            return failure("0", loc(lang, "pay.order.bottom.bat.closed.popup"));
        String method = required(p, "payment_method");
        Order order = place(a, p, method);
        if (order.offers.isEmpty() && order.stamps.isEmpty() && order.menuItems.isEmpty()) {
            JsonObject o = status("0");
            o.addProperty("force_synchronize_basket", true);
            return o;
        }
        if (method.equals("QFER_MONEY")) {
            // Credit below the total fails with the balance shown. Nothing is charged and nothing
            // is stored.
            if (a.credit < order.total) return failure("0", loc(lang, "pay.checkout.qfer.money") + ": " + a.credit);
            a.credit = round(a.credit - order.total);
            orders.add(order);
            // Stored before paid, so the credit taken here is then partly returned as cashback.
            paid(order);
            JsonObject o = status("1");
            o.addProperty("order_id", order.id);
            return o;
        }
        order.status = "AWAITING_CARD";
        orders.add(order);
        JsonObject o = status("0");
        o.addProperty("continue_with_card_form", true);
        o.addProperty("order_id", order.id);
        o.addProperty("set_headers_url", "http://127.0.0.1:" + port() + "/card/form?order_id=" + order.id);
        // Two decimals with a decimal point, as in "12.50".
        o.addProperty("total_order_value", String.format(Locale.US, "%.2f", order.total));
        o.addProperty("continue_with_flow", "ADYEN");
        return o;
    }

    private boolean order(JsonObject company) {
        return company.get("accepting_orders").getAsBoolean();
    }

    /**
     * Overload used for failure answers. The failure(Account, Map) below is the order/failure
     * route.
     */
    private static JsonObject failure(String status, String message) {
        JsonObject o = status(status);
        o.addProperty("message", message);
        return o;
    }

    /**
     * Pays on the spot when the cashier code matches the location's seed code after trimming. A
     * wrong code fails and echoes what was sent. Unlike buy, neither accepting_orders nor an empty
     * basket stops it.
     */
    private JsonObject use(Account a, Map<String, String> p, String lang) {
        JsonObject location = locationById(intParam(p, "location_id", 0));
        if (!location.get("cashier_code").getAsString().equals(required(p, "code").trim()))
            return failure("0", loc(lang, "offers.enter.code.title") + ": " + p.get("code"));
        Order order = place(a, p, "CASHIER");
        orders.add(order);
        paid(order);
        JsonObject o = status("1");
        o.addProperty("order_id", order.id);
        return o;
    }

    /**
     * Looks only among the caller's own orders, so another account's order id answers 404.
     */
    private Order order(Account a, int id) {
        for (Order o : orders) if (o.id == id && o.account == a) return o;
        throw new HttpError(404, "message", "No order " + id);
    }

    private JsonObject orderStatus(Account a, Map<String, String> p) {
        Order order = order(a, intParam(p, "order_id", 0));
        // A declined payment is an error here, carried under "reason".
        if ("DECLINED".equals(order.status)) throw new HttpError(400, "reason", "Payment was declined");
        JsonObject o = new JsonObject();
        o.addProperty("status", order.status);
        // Orders that are not paid report only their status.
        if (!"PAID".equals(order.status)) return o;
        int total = order.company.get("processing_time").getAsInt() * 60;
        // Seconds left of the preparing time since payment, never below 0. With a processing time
        // of 15 minutes (900 seconds), 300 seconds after payment gives 600.
        double left = Math.max(0, total - (now() - order.created) / 1000.0);
        o.addProperty("code", order.code);
        o.addProperty("left_seconds", left);
        o.addProperty("total_seconds", total);
        o.addProperty("delivery_seconds", "DELIVERY".equals(order.orderType) ? 15 * 60 : 0);
        // Sharing is worth 1% of the total until the order has been shared once.
        o.addProperty("share_cashback", order.shared ? 0 : round(order.total * 0.01));
        return o;
    }

    private JsonObject failure(Account a, Map<String, String> p) {
        Order order = order(a, intParam(p, "order_id", 0));
        JsonObject o = new JsonObject();
        o.addProperty("reason", "DECLINED".equals(order.status) ? "Payment was declined" : "Payment was not completed");
        return o;
    }

    /**
     * Credits 1% of the order total on the first share only. Later calls answer status 1 and
     * change nothing.
     */
    private JsonObject share(Account a, Map<String, String> p) {
        Order order = order(a, intParam(p, "order_id", 0));
        if (!order.shared) {
            order.shared = true;
            addCredit(a, round(order.total * 0.01), "pay.order.success.fb.button.line.2");
        }
        return status("1");
    }

    /**
     * Needs an order of the caller's plus a cardholder name and encrypted card fields. The card
     * data is only checked for presence. cardPaymentsPaid alone decides between paying the order
     * and declining it.
     */
    private JsonObject serializeCard(Account a, Map<String, String> p) {
        Order order = order(a, intParam(p, "order_id", 0));
        required(p, "cardholder_name");
        required(p, "adyen_encrypted_card");
        JsonObject o = new JsonObject();
        if (cardPaymentsPaid) {
            a.cardSaved = true;
            paid(order);
            o.addProperty("paid", true);
            o.addProperty("status", "1");
        } else {
            order.status = "DECLINED";
            o.addProperty("paid", false);
            o.addProperty("status", "0");
            o.addProperty("message", "Payment was declined");
            o.addProperty("show_message_only", true);
        }
        return o;
    }

    private JsonObject history(Account a, Map<String, String> p) {
        List<JsonObject> entries = new ArrayList<>();
        String symbol = data.getAsJsonObject("country").getAsJsonObject("currency").get("symbol").getAsString();
        // CREDIT lists credit entries newest first, with titles in the account's language. Any
        // other filter lists the account's orders newest first.
        if ("CREDIT".equals(p.get("filter"))) {
            for (JsonObject credit : a.credits) {
                JsonObject h = new JsonObject();
                h.addProperty("title", loc(a.language, credit.get("title_key").getAsString()));
                // The amount is shown in Java's double text, as in "+5.0", then the currency
                // symbol.
                h.addProperty("info", "+" + credit.get("amount").getAsDouble() + " " + symbol);
                h.add("date", credit.get("date"));
                h.addProperty("status", "EARNED");
                h.addProperty("status_color", "2BB673");
                entries.add(h);
            }
        } else {
            for (int i = orders.size() - 1; i >= 0; i--) {
                Order order = orders.get(i);
                if (order.account != a) continue;
                JsonObject h = new JsonObject();
                h.add("company_name", order.company.get("name"));
                h.addProperty("background_url", url(order.company.get("background_url").getAsString()));
                h.addProperty("order_id", order.id);
                h.addProperty("title", order.company.get("name").getAsString());
                h.addProperty("info", String.format(Locale.US, "%.2f %s", order.total, symbol));
                h.addProperty("date", iso(new Date(order.created)));
                h.addProperty("status", order.status);
                // Colours are hex RGB without '#': green for paid, red for anything else.
                h.addProperty("status_color", "PAID".equals(order.status) ? "2BB673" : "E94F4F");
                boolean processing = "PAID".equals(order.status)
                        && now() - order.created < order.company.get("processing_time").getAsInt() * 60_000L;
                h.addProperty("is_processing", processing);
                h.addProperty("is_declined", "DECLINED".equals(order.status));
                h.addProperty("order_type", order.orderType);
                entries.add(h);
            }
        }
        int page = intParam(p, "page", 1);
        JsonArray list = new JsonArray();
        // Both lists are paged the same way, after they are built in full.
        slice(entries, page).forEach(list::add);
        JsonObject o = object("history", list);
        o.add("page", page(page, entries.size()));
        return o;
    }

    private JsonObject check(Account a, int orderId) {
        Order order = order(a, orderId);
        JsonObject o = new JsonObject();
        // The delivery address when one was sent, otherwise the location's address.
        o.addProperty("address", order.address != null ? order.address : order.location.get("address").getAsString());
        o.addProperty("cashback", String.format(Locale.US, "%.2f", order.cashback));
        // Null for orders that were never paid.
        o.addProperty("code", order.code);
        o.addProperty("date", iso(new Date(order.created)));
        o.add("company_name", order.company.get("name"));
        o.add("currency_symbol", data.getAsJsonObject("country").getAsJsonObject("currency").get("symbol"));
        o.addProperty("customer_name", a.name);
        o.addProperty("customer_surname", a.surname);
        o.addProperty("logo_url", url(order.company.get("logo_url").getAsString()));
        o.addProperty("order_type", order.orderType);
        o.addProperty("total", String.format(Locale.US, "%.2f", order.total));
        o.add("menu_items", lines(order.menuItems));
        o.add("offers", lines(order.offers));
        o.add("stamps", lines(order.stamps));
        o.addProperty("phone", order.phone);
        o.addProperty("notes", order.notes);
        return o;
    }

    private static JsonArray lines(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject i : items) {
            JsonObject line = new JsonObject();
            line.add("title", i.get("title"));
            line.add("quantity", i.get("quantity"));
            // A line's price is the unit price times quantity, so 2 × 3.5 gives 7.0.
            line.addProperty("price", i.get("discount_price").getAsDouble() * i.get("quantity").getAsInt());
            line.addProperty("free_quantity", 0);
            array.add(line);
        }
        return array;
    }

    private JsonObject feedback(Account a, Map<String, String> p, String lang) {
        JsonObject entry = new JsonObject();
        // The company must exist, or the call answers 404. The fields are stored as sent, and
        // absent ones become null.
        companyById(intParam(p, "company_id", 0));
        for (String key : new String[]{"company_id", "food_raiting", "service_raiting", "price_raiting", "notes"})
            entry.addProperty(key, p.get(key));
        a.feedback.add(entry);
        JsonObject o = message(loc(lang, "pay.company.feedback.title"));
        o.addProperty("status", "1");
        return o;
    }

    // ---------------------------------------------------------------- images

    /** A small solid PNG whose colour follows the requested name. */
    static byte[] png(String name) {
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        long h = crc.getValue();
        int w = 48;
        // Each row is one filter byte plus 3 bytes per pixel: 48 × (1 + 144) = 6960 bytes.
        byte[] raw = new byte[w * (1 + w * 3)];
        for (int y = 0; y < w; y++) {
            // Filter type 0 (None) in every row, so the samples are stored as they are.
            raw[y * (1 + w * 3)] = 0;
            for (int x = 0; x < w; x++) {
                int i = y * (1 + w * 3) + 1 + x * 3;
                raw[i] = (byte) (60 + (h & 0x7f));
                raw[i + 1] = (byte) (60 + ((h >> 8) & 0x7f));
                raw[i + 2] = (byte) (60 + ((h >> 16) & 0x7f));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) z.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed eight-byte signature every PNG file starts with.
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width and height as 4-byte big-endian values (48 fits in the low byte), then bit depth
        // 8, colour type 2 (truecolour), and standard compression, filter and no interlace.
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk: the big-endian data length, the type, the data, then the CRC32 of type
     * and data together.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeBytes(new byte[]{(byte) (body.length >>> 24), (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length});
        out.writeBytes(t);
        out.writeBytes(body);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
