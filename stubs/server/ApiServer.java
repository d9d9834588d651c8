// Stand-in for the app's server: a small working replacement, JDK only, kept in memory.
// Run: java [-Dversion.code=2 -Dversion.name=1.1.0 -Dforce.update=true] stubs/server/ApiServer.java [port]
// Serves check_version, create_order and verify_payment under any base path on 127.0.0.1.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ApiServer {

    record Subject(String name, double price) {}
    record Student(String name, String email, String mobile) {}
    record Order(String orderId, String customOrderId, String userId, String subjectId) {}

    static final Map<String, Subject> SUBJECTS = Map.of(
            "1", new Subject("Combined Mathematics", 1500.0),
            "2", new Subject("Physics", 1200.0),
            "3", new Subject("Chemistry", 1000.0));
    static final Map<String, Student> STUDENTS = Map.of(
            "1", new Student("Nimal Perera", "nimal@example.com", "0771234567"),
            "2", new Student("Kumari Silva", "kumari@example.com", "0719876543"));

    static final Map<String, Order> orders = new HashMap<>();
    static final Set<String> purchases = new HashSet<>();
    static int orderCount = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + "/api/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
        Map<String, Object> body = new LinkedHashMap<>();
        int code = 200;
        if (endpoint.equals("check_version")) {
            body.put("status", true);
            body.put("app_name", "SI Pathsala");
            body.put("version_code", Integer.parseInt(System.getProperty("version.code", "1")));
            body.put("version", System.getProperty("version.name", "1.0.0"));
            body.put("date_of_update", LocalDate.now().toString());
            body.put("force_update", Boolean.parseBoolean(System.getProperty("force.update", "false")));
        } else if (!endpoint.equals("create_order") && !endpoint.equals("verify_payment")) {
            code = 404;
            body.put("status", false);
            body.put("message", "Not found");
        } else if (form.getOrDefault("api_key", "").isEmpty()) {
            code = 401;
            body.put("status", false);
            body.put("message", "Unauthorized");
        } else if (endpoint.equals("create_order")) {
            createOrder(form, body);
        } else {
            verifyPayment(form, body);
        }
        byte[] out = toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static void createOrder(Map<String, String> form, Map<String, Object> body) {
        String subjectId = form.get("subject_id");
        String userId = form.get("user_id");
        Subject subject = subjectId == null ? null : SUBJECTS.get(subjectId);
        Student student = userId == null ? null : STUDENTS.get(userId);
        if (subject == null || student == null) {
            body.put("status", false);
            body.put("message", subject == null ? "Subject not found" : "Student not found");
            return;
        }
        if (purchases.contains(userId + ":" + subjectId)) {
            body.put("status", false);
            body.put("message", "You have already purchased this subject");
            body.put("already_purchased", true);
            return;
        }
        orderCount++;
        Order order = new Order(String.format("order_%08d", orderCount),
                String.format("SIP%d%04d", LocalDate.now().getYear(), orderCount), userId, subjectId);
        orders.put(order.orderId(), order);
        body.put("status", true);
        body.put("order_id", order.orderId());
        body.put("custom_order_id", order.customOrderId());
        body.put("amount", subject.price());
        body.put("amount_paisa", Math.round(subject.price() * 100));
        body.put("currency", "INR");
        body.put("subject_name", subject.name());
        body.put("subject_price", subject.price());
        body.put("student_name", student.name());
        body.put("student_email", student.email());
        body.put("student_mobile", student.mobile());
        body.put("key_id", "test_key_local_stand_in");
    }

    static void verifyPayment(Map<String, String> form, Map<String, Object> body) {
        Order order = orders.get(form.getOrDefault("razorpay_order_id", ""));
        String paymentId = form.getOrDefault("razorpay_payment_id", "");
        if (order == null || !order.userId().equals(form.get("user_id"))
                || !order.subjectId().equals(form.get("subject_id"))) {
            body.put("status", false);
            body.put("message", "Order not found for this student and subject");
            return;
        }
        if (paymentId.isEmpty()) {
            body.put("status", false);
            body.put("message", "Payment id is missing");
            return;
        }
        Subject subject = SUBJECTS.get(order.subjectId());
        boolean alreadyEnrolled = !purchases.add(order.userId() + ":" + order.subjectId());
        body.put("status", true);
        body.put("subject_name", subject.name());
        body.put("custom_order_id", order.customOrderId());
        body.put("amount", subject.price());
        body.put("already_enrolled", alreadyEnrolled);
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String toJson(Map<String, Object> body) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(entry.getKey()).append("\":");
            Object value = entry.getValue();
            if (value instanceof String) {
                json.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else {
                json.append(value);
            }
        }
        return json.append('}').toString();
    }
}
