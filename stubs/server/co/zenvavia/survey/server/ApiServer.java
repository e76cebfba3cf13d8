// Stand-in for the app's production API server (a PHP service answering <app_server_url>/<name>.php/),
// which can't be had here. It answers the calls the app makes, keeps surveyors, sessions, surveys and
// pictures in an embedded H2 database (MySQL mode, so the app's own list SQL runs as it is sent), and
// writes the password-reset OTP to its log in place of the e-mail service.
package co.zenvavia.survey.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class ApiServer {
    // The app's app_server_url is http://localhost:18642/zenvavia
    public static final int PORT = 18642;
    public static final String PATH = "/zenvavia/";
    public static final String LOG_FILE = System.getProperty("apiServer.log", "target/api-server.log");

    private static ApiServer inProcess;
    private final SecureRandom random = new SecureRandom();
    private Connection db;

    public static void main(String[] args) throws Exception {
        start();
    }

    // The tests and the app's launcher start one in their own process unless the port already answers
    public static synchronized void ensureRunning() throws Exception {
        if (inProcess == null) {
            try (Socket ignored = new Socket("localhost", PORT)) {
                log("An API server already answers on port " + PORT);
            } catch (IOException portFree) {
                start();
            }
        }
    }

    // Back to the seed data, for the server started in this process
    public static synchronized void reset() throws Exception {
        if (inProcess != null) {
            inProcess.load();
        }
    }

    private static void start() throws Exception {
        inProcess = new ApiServer();
        inProcess.load();
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        httpServer.createContext(PATH, inProcess::handle);
        httpServer.setExecutor(Executors.newFixedThreadPool(4));
        httpServer.start();
        log("API server stand-in listening on http://localhost:" + PORT + PATH);
    }

    private synchronized void load() throws Exception {
        if (db != null) {
            db.close();
        }
        db = DriverManager.getConnection("jdbc:h2:mem:zenvavia;MODE=MySQL");
        try (InputStream script = ApiServer.class.getResourceAsStream("api_server.sql");
             Statement statement = db.createStatement()) {
            for (String sql : new String(script.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        try (PrintWriter writer = new PrintWriter(new FileWriter(LOG_FILE, StandardCharsets.UTF_8, true))) {
            writer.println(LocalDateTime.now() + " " + line);
        } catch (IOException e) {
            System.out.println("Can't write " + LOG_FILE + ": " + e);
        }
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        try {
            synchronized (this) {
                if (path.startsWith(PATH + "images/")) {
                    contentType = "image/jpeg";
                    body = image(path.substring(path.lastIndexOf('/') + 1).replace(".jpg", ""));
                } else {
                    String name = path.substring(PATH.length()).replaceAll("\\.php/?$", "");
                    Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    body = answer(name, form, baseUrl).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            contentType = "text/plain; charset=utf-8";
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("Failed " + path + ": " + e);
            status = 500;
            contentType = "text/plain; charset=utf-8";
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        log(exchange.getRequestMethod() + " " + path + " " + status);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    // Form fields are decoded once; the picture comes as plain Base64, so its '+' arrive as spaces
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                String value = pair.substring(equals + 1);
                try {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException notEncoded) {
                    // A stray '%' in a value the app sent as typed
                }
                form.put(pair.substring(0, equals), value);
            }
        }
        return form;
    }

    private String answer(String name, Map<String, String> form, String baseUrl) throws Exception {
        String surveyorId = form.containsKey("userId") ? form.get("userId") : form.get("surveyorId");
        if (form.containsKey("sessionId") && query("select 1 from sessions where session_id = ? and surveyor_id = ?",
                form.get("sessionId"), surveyorId).isEmpty()) {
            throw new ApiError(401, "Invalid or expired session");
        }
        String surveyId = form.getOrDefault("surveyId", "");

        switch (name) {
            case "ap_zenvavia_current_datetime_get": {
                LocalDateTime now = LocalDateTime.now();
                Map<String, String> reply = new LinkedHashMap<>();
                reply.put("currentDatetime", now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                reply.put("currentDateLongDisplay", now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)));
                return json(reply);
            }
            case "ap_zenvavia_surveyor_sign_in": {
                List<Map<String, String>> surveyors = query("select surveyor_id from surveyors where mobile_phone_number = ? and password = ? and active_flag = 'Y'",
                        form.getOrDefault("mobilePhoneNumber", "").replaceAll("[^0-9]", ""), form.get("password"));
                if (surveyors.isEmpty()) {
                    throw new ApiError(401, "Wrong mobile number or password");
                }
                String sessionId = String.format("%016x%016x", random.nextLong(), random.nextLong());
                update("insert into sessions values (?, ?, ?)", sessionId, surveyors.get(0).get("surveyor_id"), LocalDateTime.now());
                return json(Map.of("surveyorId", surveyors.get(0).get("surveyor_id"), "sessionId", sessionId));
            }
            case "ap_zenvavia_surveyor_sign_out":
                update("delete from sessions where session_id = ?", form.get("sessionId"));
                return json(Map.of());
            case "ap_zenvavia_surveys_fetch":
                return json(surveys(surveyorId, form.getOrDefault("surveyIds", ""), baseUrl));
            case "ap_zenvavia_food_grains_fetch":
                return json(query("select food_grain_id \"foodGrainId\", food_grain_name \"foodGrainName\", food_grain_name_hi \"foodGrainNameHi\", "
                        + "top_level_flag \"topLevelFlag\", survey_eligibility_flag \"surveyEligibilityFlag\" from food_grains order by food_grain_id"));
            case "ap_zenvavia_generic_list_fetch": {
                List<Map<String, String>> items = new ArrayList<>();
                try (Statement statement = db.createStatement(); ResultSet resultSet = statement.executeQuery(form.get("query"))) {
                    while (resultSet.next()) {
                        items.add(Map.of("listItemId", resultSet.getString("list_item_id"), "listItemName", resultSet.getString("list_item_name")));
                    }
                } catch (SQLException e) {
                    throw new ApiError(412, "The list query failed: " + e.getMessage());
                }
                return json(items);
            }
            case "ap_zenvavia_godown_add":
                return json(Map.of("godownId", String.valueOf(insert("insert into godowns (godown_name, godown_name_hi, district_id) values (?, ?, ?)",
                        asTyped(form.get("godownName")), asTyped(form.get("godownNameHi")), form.get("districtId")))));
            case "ap_zenvavia_society_add":
                return json(Map.of("societyId", String.valueOf(insert("insert into societies (society_name, society_name_hi, district_id) values (?, ?, ?)",
                        asTyped(form.get("societyName")), asTyped(form.get("societyNameHi")), form.get("districtId")))));
            case "ap_zenvavia_survey_general_details_part1_save":
                surveyId = openSurvey(surveyorId, surveyId, form, false);
                update("update surveys set district_id = ?, godown_id = ?, challan_type = ?, challan_id = ?, truck_registration_num = ?, society_id = ?, "
                                + "farmer_name = ?, farmer_registration_id = ? where survey_id = ?",
                        form.get("districtId"), form.get("godownId"), form.get("challanType"), form.get("challanId"), form.get("truckRegistrationNum"),
                        form.get("societyId"), form.get("farmerName"), form.get("farmerRegistrationId"), surveyId);
                return json(Map.of("surveyId", surveyId));
            case "ap_zenvavia_survey_test_specifications_part1_save":
                openSurvey(surveyorId, surveyId, form, false);
                update("update surveys set foreign_matter_organic_grams = ?, foreign_matter_inorganic_grams = ?, damaged_grains_grams = ? where survey_id = ?",
                        form.get("foreignMatterOrganicGrams"), form.get("foreignMatterInorganicGrams"), form.get("damagedGrainsGrams"), surveyId);
                return json(Map.of("surveyId", surveyId));
            case "ap_zenvavia_survey_test_specifications_part2_save":
                openSurvey(surveyorId, surveyId, form, false);
                update("update surveys set immature_grains_grams = ?, admixture_grams = ?, moisture_pct = ? where survey_id = ?",
                        form.get("immatureGrainsGrams"), form.get("admixtureGrams"), form.get("moisturePct"), surveyId);
                return json(Map.of("surveyId", surveyId));
            case "ap_zenvavia_survey_test_specifications_part3_save":
                openSurvey(surveyorId, surveyId, form, false);
                update("update surveys set acceptance_flag = ? where survey_id = ?", form.get("acceptanceFlag"), surveyId);
                if ("Y".equals(form.get("submissionFlag"))) {
                    update("update surveys set survey_status_code = 'I', submission_datetime = ? where survey_id = ?", LocalDateTime.now(), surveyId);
                }
                complete(surveyId, form);
                return json(Map.of("surveyId", surveyId));
            case "ap_zenvavia_survey_image_upload": {
                surveyId = openSurvey(surveyorId, surveyId, form, "Y".equals(form.get("postSubmissionUploadAllowedFlag")));
                String imageType = form.getOrDefault("imageType", "");
                if (!List.of("challan_picture", "farmer_photo", "sample_analysis_plate_picture", "decision_note_picture").contains(imageType)) {
                    throw new ApiError(412, "Unknown image type " + imageType);
                }
                byte[] jpeg = Base64.getMimeDecoder().decode(form.getOrDefault("image", "").replace(' ', '+'));
                long imageId = insert("insert into survey_images (survey_id, image_type, image_capture_latitude, image_capture_longitude, upload_datetime, jpeg) "
                                + "values (?, ?, ?, ?, ?, ?)", surveyId, imageType, form.get("imageCaptureLatitude"), form.get("imageCaptureLongitude"),
                        LocalDateTime.now(), jpeg);
                update("update surveys set " + imageType + "_path = ? where survey_id = ?", "images/" + imageId + ".jpg", surveyId);
                log("Stored the " + imageType + " of survey " + surveyId + " as images/" + imageId + ".jpg, " + jpeg.length + " bytes, "
                        + (form.containsKey("imageCaptureLatitude") ? "taken at " + form.get("imageCaptureLatitude") + "," + form.get("imageCaptureLongitude") : "without a position"));
                complete(surveyId, form);
                Map<String, String> survey = surveys(surveyorId, surveyId, baseUrl).get(0);
                Map<String, String> reply = new LinkedHashMap<>();
                for (String key : List.of("surveyId", "startDatetimeLongDisplay", "foodGrainName", "foodGrainNameHi")) {
                    reply.put(key, survey.get(key));
                }
                reply.put("surveyImagePath", baseUrl + "images/" + imageId + ".jpg");
                return json(reply);
            }
            case "ap_jsws_password_change": {
                List<Map<String, String>> surveyors = query("select password, reset_verified_flag from surveyors where surveyor_id = ?", surveyorId);
                if (surveyors.isEmpty() || (!form.containsKey("sessionId") && !surveyors.get(0).get("reset_verified_flag").equals("Y"))) {
                    throw new ApiError(401, "Not signed in and no password reset verified");
                }
                String password = surveyors.get(0).get("password");
                if (form.containsKey("sessionId") && !password.equals(form.get("oldPassword"))) {
                    throw new ApiError(412, "The old password is wrong");
                }
                if (password.equals(form.get("newPassword"))) {
                    throw new ApiError(409, "The new password equals the old one");
                }
                update("update surveyors set password = ?, reset_verified_flag = 'N' where surveyor_id = ?", form.get("newPassword"), surveyorId);
                return json(Map.of());
            }
            case "ap_cedmaplms_student_password_reset_otp_send": {
                Map<String, String> surveyor = surveyorByEmail(form.get("emailAddress"));
                int resendCount = "Y".equals(form.get("resend")) ? Integer.parseInt(surveyor.get("otp_resend_count")) + 1 : 0;
                if (resendCount > 2) {
                    throw new ApiError(429, "The OTP has been sent again twice already");
                }
                String otp = String.format("%06d", random.nextInt(1000000));
                update("update surveyors set reset_otp = ?, otp_resend_count = ?, reset_verified_flag = 'N' where surveyor_id = ?",
                        otp, resendCount, surveyor.get("surveyor_id"));
                String emailAddress = surveyor.get("email_address");
                log("E-mail to " + emailAddress + ": your password reset OTP is " + otp);
                return json(Map.of("maskedEmailAddress", emailAddress.charAt(0) + "*****" + emailAddress.substring(emailAddress.indexOf('@')),
                        "otpResendCount", String.valueOf(resendCount)));
            }
            case "ap_cedmaplms_student_password_reset_otp_submit": {
                Map<String, String> surveyor = surveyorByEmail(form.get("emailAddress"));
                if (surveyor.get("reset_otp").isEmpty() || !surveyor.get("reset_otp").equals(form.get("verificationOtp"))) {
                    throw new ApiError(401, "Wrong OTP");
                }
                update("update surveyors set reset_otp = null, reset_verified_flag = 'Y' where surveyor_id = ?", surveyor.get("surveyor_id"));
                return json(Map.of("studentId", surveyor.get("surveyor_id")));
            }
            default:
                throw new ApiError(404, "No such call: " + name);
        }
    }

    // The app doubles quotes and backslashes for the production server's SQL; stored is what was typed
    private static String asTyped(String name) {
        return name == null ? null : name.replace("\\\\", "\\").replace("''", "'");
    }

    private Map<String, String> surveyorByEmail(String emailAddress) throws Exception {
        List<Map<String, String>> surveyors = query("select * from surveyors where lower(email_address) = lower(?)", emailAddress);
        if (surveyors.isEmpty()) {
            throw new ApiError(410, "No account has this e-mail address");
        }
        if (!surveyors.get(0).get("active_flag").equals("Y")) {
            throw new ApiError(409, "The account is not active");
        }
        return surveyors.get(0);
    }

    // A survey the surveyor may still change: "" creates one; a submitted one only for a post-submission upload
    private String openSurvey(String surveyorId, String surveyId, Map<String, String> form, boolean postSubmission) throws Exception {
        if (surveyId.isEmpty()) {
            return String.valueOf(insert("insert into surveys (surveyor_id, food_grain_id, survey_type, survey_status_code, start_datetime) values (?, ?, ?, 'U', ?)",
                    surveyorId, form.get("foodGrainId"), form.get("surveyType"), LocalDateTime.now()));
        }
        List<Map<String, String>> surveys = query("select survey_status_code from surveys where survey_id = ? and surveyor_id = ?", surveyId, surveyorId);
        String status = surveys.isEmpty() ? "" : surveys.get(0).get("survey_status_code");
        if (!(status.equals("U") || (postSubmission && status.equals("I")))) {
            throw new ApiError(412, "The survey is no longer open");
        }
        return surveyId;
    }

    private void complete(String surveyId, Map<String, String> form) throws SQLException {
        if ("Y".equals(form.get("completionFlag"))) {
            update("update surveys set survey_status_code = 'C', completion_datetime = ? where survey_id = ?", LocalDateTime.now(), surveyId);
        }
    }

    private List<Map<String, String>> surveys(String surveyorId, String surveyIds, String baseUrl) throws SQLException {
        String display = "'dd-MM-yyyy hh:mm a', 'en'";
        List<Map<String, String>> surveys = query("select s.survey_id \"surveyId\", s.food_grain_id \"foodGrainId\", g.food_grain_name \"foodGrainName\", "
                        + "g.food_grain_name_hi \"foodGrainNameHi\", s.survey_type \"surveyType\", "
                        + "formatdatetime(s.start_datetime, " + display + ") \"startDatetimeDisplay\", "
                        + "formatdatetime(s.start_datetime, 'EEEE, d MMMM yyyy, hh:mm a', 'en') \"startDatetimeLongDisplay\", "
                        + "formatdatetime(s.submission_datetime, " + display + ") \"submissionDatetimeDisplay\", "
                        + "formatdatetime(s.completion_datetime, " + display + ") \"completionDatetimeDisplay\", "
                        + "s.survey_status_code \"surveyStatusCode\", s.district_id \"districtId\", s.godown_id \"godownId\", s.challan_type \"challanType\", "
                        + "s.challan_id \"challanId\", s.truck_registration_num \"truckRegistrationNum\", s.challan_picture_path \"challanPicturePath\", "
                        + "s.society_id \"societyId\", s.farmer_name \"farmerName\", s.farmer_registration_id \"farmerRegistrationId\", "
                        + "s.farmer_photo_path \"farmerPhotoPath\", g.sample_weight_grams \"sampleWeightGrams\", "
                        + "g.foreign_matter_organic_limit_pct \"foreignMatterOrganicLimitPct\", g.foreign_matter_inorganic_limit_pct \"foreignMatterInorganicLimitPct\", "
                        + "g.damaged_grains_limit_pct \"damagedGrainsLimitPct\", g.immature_grains_limit_pct \"immatureGrainsLimitPct\", "
                        + "g.admixture_limit_pct \"admixtureLimitPct\", g.moisture_limit_pct \"moistureLimitPct\", "
                        + "s.foreign_matter_organic_grams \"foreignMatterOrganicGrams\", s.foreign_matter_inorganic_grams \"foreignMatterInorganicGrams\", "
                        + "s.damaged_grains_grams \"damagedGrainsGrams\", s.immature_grains_grams \"immatureGrainsGrams\", s.admixture_grams \"admixtureGrams\", "
                        + "s.moisture_pct \"moisturePct\", s.sample_analysis_plate_picture_path \"sampleAnalysisPlatePicturePath\", "
                        + "s.acceptance_flag \"acceptanceFlag\", s.decision_note_picture_path \"decisionNotePicturePath\" "
                        + "from surveys s join food_grains g on g.food_grain_id = s.food_grain_id "
                        + "where s.surveyor_id = ? and s.survey_id = coalesce(cast(? as int), s.survey_id) order by s.survey_id desc",
                surveyorId, surveyIds);
        for (Map<String, String> survey : surveys) {
            for (Map.Entry<String, String> field : survey.entrySet()) {
                if (field.getKey().endsWith("Path") && !field.getValue().isEmpty()) {
                    field.setValue(baseUrl + field.getValue());
                }
            }
        }
        return surveys;
    }

    private byte[] image(String imageId) throws Exception {
        try (PreparedStatement statement = prepare("select jpeg from survey_images where image_id = ?", imageId);
             ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                throw new ApiError(404, "No such picture");
            }
            return resultSet.getBytes(1);
        }
    }

    // Values come as parameters; an empty form field is stored as null
    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, "".equals(values[i]) ? null : values[i]);
        }
        return statement;
    }

    private List<Map<String, String>> query(String sql, Object... values) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, values); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int column = 1; column <= metaData.getColumnCount(); column++) {
                    Object value = resultSet.getObject(column);
                    row.put(metaData.getColumnLabel(column), value == null ? ""
                            : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        }
    }

    private long insert(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder object = new StringBuilder("{");
            for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
                object.append(object.length() > 1 ? "," : "").append(json(field.getKey())).append(':').append(json(field.getValue()));
            }
            return object.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder array = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                array.append(array.length() > 1 ? "," : "").append(json(item));
            }
            return array.append(']').toString();
        }
        StringBuilder string = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            string.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return string.append('"').toString();
    }
}
