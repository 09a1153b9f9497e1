/*
 * Stand-in for the app's customer API server (its back end), on the JDK alone. It keeps customers,
 * OTPs, wallet transactions and chat messages in memory, prints each OTP it would send by SMS, and
 * serves the uploaded pictures under /admin/public/media/. Beside the app's own calls it takes the
 * two by which the other side puts data in: a driver's chat message (the driver app) and a wallet
 * transaction (the admin panel).
 * Start: java stubs/server/customerapi/CustomerApiServer.java [port, default 8080]
 */
package customerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CustomerApiServer {
    private static final String MEDIA = "/admin/public/media/";
    private static final String[] USER_INFO = {"customer_id", "name", "email", "mobile", "profile_pic", "country_code", "booking_status", "wallet_balance"};
    private static final String[] TRANSACTION = {"transaction_type", "payment_amount", "user_type", "transfered_to_user_type", "transfered_to_user_id"};
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** The media folder, OTPs by country code and mobile, customers by id. */
    public final Path media;
    public final Map<String, String> otps = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> customers = new ConcurrentHashMap<>();
    public final List<Map<String, String>> transactions = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    /** The vehicle type that signup hands to a new customer. */
    private final Map<String, String> vehicleType = Map.of("type", "1", "msg", "Taxi", "tp", "4", "dri", "0");

    public CustomerApiServer(int port) throws IOException {
        media = Files.createTempDirectory("customerapi-media");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CustomerApiServer server = new CustomerApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Customer API stand-in on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith(MEDIA)) {
                Path file = media.resolve(path.substring(MEDIA.length())).normalize();
                boolean found = file.startsWith(media) && Files.isRegularFile(file);
                reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
                return;
            }
            Map<String, String> in = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            read(exchange, in, files);
            Map<String, Object> answer;
            switch (path) {
                case "/admin/customerapi/generateotp": answer = generateOtp(in); break;
                case "/admin/customerapi/signup": answer = signup(in, files); break;
                case "/admin/customerapi/wallethistory": answer = list(in, transactions); break;
                case "/admin/customerapi/chathistory": answer = list(in, messages); break;
                case "/admin/customerapi/sendmessage": answer = customerMessage(in); break;
                case "/admin/driverapi/sendmessage": answer = driverMessage(in, files); break;
                case "/admin/adminapi/wallettransaction": answer = walletTransaction(in); break;
                default: reply(exchange, 404, new byte[0]); return;
            }
            reply(exchange, 200, json(answer).getBytes(UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    private Map<String, Object> generateOtp(Map<String, String> in) {
        String mobile = in.getOrDefault("mobile", ""), code = in.getOrDefault("country_code", "");
        if (mobile.isEmpty()) {
            return answer(0, "Please enter your mobile number");
        }
        for (Map<String, String> customer : customers.values()) {
            if (customer.get("mobile").equals(mobile) && customer.get("country_code").equals(code)) {
                return answer(0, "This mobile number is already registered");
            }
        }
        String otp = String.format("%04d", random.nextInt(10000));
        otps.put(code + mobile, otp);
        System.out.println("SMS to " + code + " " + mobile + ": your OTP is " + otp);
        return answer(1, "The OTP has been sent to your mobile");
    }

    private Map<String, Object> signup(Map<String, String> in, Map<String, byte[]> files) throws IOException {
        String key = in.getOrDefault("country_code", "") + in.getOrDefault("mobile", "");
        String otp = otps.get(key);
        if (otp == null || !otp.equals(in.get("otp"))) {
            return answer(0, "The OTP is not correct");
        }
        otps.remove(key);
        String id = String.valueOf(customers.size() + 1);
        Map<String, String> customer = new ConcurrentHashMap<>();
        for (String field : new String[]{"name", "email", "mobile", "country_code", "language", "latitude", "longitude", "device_type", "device_token", "device_id"}) {
            customer.put(field, in.getOrDefault(field, ""));
        }
        customer.put("customer_id", id);
        customer.put("profile_pic", save(files.get("profile_pic"), "customer/", id + "_" + in.get("profile_pic")));
        customer.put("booking_status", "0");
        customer.put("wallet_balance", "0");
        customer.put("sess_tok", UUID.randomUUID().toString());
        customers.put(id, customer);
        Map<String, Object> info = new LinkedHashMap<>();
        for (String field : USER_INFO) {
            info.put(field, customer.get(field));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_info", info);
        data.put("vehilce_type", vehicleType);
        data.put("sess_tok", customer.get("sess_tok"));
        data.put("pub_chn", "customer_" + id);
        data.put("ser_chn", "server_customer_" + id);
        Map<String, Object> answer = answer(1, "You are signed up");
        answer.put("response_data", data);
        return answer;
    }

    /** The signed-in customer's entries of a store, oldest first. */
    private Map<String, Object> list(Map<String, String> in, List<Map<String, String>> store) {
        if (signedIn(in) == null) {
            return answer(0, "Please sign in again");
        }
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> item : store) {
            if (item.get("customer_id").equals(in.get("customer_id"))) {
                items.add(item);
            }
        }
        Map<String, Object> answer = answer(1, items.size() + " found");
        answer.put("response_data", items);
        return answer;
    }

    private Map<String, Object> customerMessage(Map<String, String> in) {
        Map<String, String> customer = signedIn(in);
        if (customer == null || in.getOrDefault("message", "").isEmpty()) {
            return answer(0, customer == null ? "Please sign in again" : "Please type a message");
        }
        addMessage(customer.get("customer_id"), in.getOrDefault("user_type", "2"), in.get("message"), customer.get("name"), customer.get("profile_pic"));
        return list(in, messages);
    }

    private Map<String, Object> driverMessage(Map<String, String> in, Map<String, byte[]> files) throws IOException {
        if (!customers.containsKey(in.getOrDefault("customer_id", ""))) {
            return answer(0, "No such customer");
        }
        String picture = save(files.get("driver_pic"), "driver/", in.get("driver_pic"));
        addMessage(in.get("customer_id"), "1", in.getOrDefault("message", ""), in.getOrDefault("driver_name", ""), picture);
        return answer(1, "Sent");
    }

    private Map<String, Object> walletTransaction(Map<String, String> in) {
        if (!customers.containsKey(in.getOrDefault("customer_id", ""))) {
            return answer(0, "No such customer");
        }
        Map<String, String> transaction = new HashMap<>();
        for (String field : TRANSACTION) {
            transaction.put(field, in.getOrDefault(field, ""));
        }
        transaction.put("customer_id", in.get("customer_id"));
        transaction.put("created_dt", now());
        transactions.add(transaction);
        return answer(1, "Saved");
    }

    private void addMessage(String customerId, String userType, String message, String userName, String userImage) {
        Map<String, String> item = new HashMap<>();
        item.put("customer_id", customerId);
        item.put("user_type", userType);
        item.put("message", message);
        item.put("user_name", userName);
        item.put("user_image", userImage);
        item.put("chat_time", now());
        messages.add(item);
    }

    private Map<String, String> signedIn(Map<String, String> in) {
        Map<String, String> customer = customers.get(in.getOrDefault("customer_id", ""));
        return customer != null && customer.get("sess_tok").equals(in.get("session_token")) ? customer : null;
    }

    /** Keeps an uploaded file under the media folder and gives its name there, or "" for none. */
    private String save(byte[] content, String folder, String name) throws IOException {
        if (content == null) {
            return "";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.createDirectories(media.resolve(folder));
        Files.write(media.resolve(folder + name), content);
        return name;
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Map<String, Object> answer(int status, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response_status", status);
        answer.put("response_msg", message);
        return answer;
    }

    /** Reads a form, URL-encoded or multipart; a file part's name goes to in, its bytes to files. */
    private static void read(HttpExchange exchange, Map<String, String> in, Map<String, byte[]> files) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Matcher boundary = Pattern.compile("multipart/form-data.*boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) {
            for (String pair : body.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    in.put(URLDecoder.decode(pair.substring(0, split), UTF_8), URLDecoder.decode(pair.substring(split + 1), UTF_8));
                }
            }
            return;
        }
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue;
            }
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
            if (name.group(3) != null) {
                files.put(name.group(1), value);
                in.put(name.group(1), name.group(3));
            } else {
                in.put(name.group(1), new String(value, UTF_8));
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() == 0 ? "" : ",").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return "{" + out + "}";
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder();
            for (Object item : (List<?>) value) {
                out.append(out.length() == 0 ? "" : ",").append(json(item));
            }
            return "[" + out + "]";
        }
        if (value instanceof Integer) {
            return value.toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
