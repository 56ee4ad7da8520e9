// Stand-in for the university's server: the in-memory data from data.json and the answer of each endpoint.
package stubserver;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

final class Api {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[] DAY_NAMES = {"월", "화", "수", "목", "금", "토", "일"};
    private static final String[] LECTURE_FIELDS = {"curriculum_nm", "room_cd", "room_nm", "out_check_yn",
        "attend_use_yn", "auto_attend_yn", "ap_type", "mac_addr01", "mac_addr02", "mac_addr03", "attend_smin",
        "attend_emin", "out_smin", "out_emin", "later_min"};
    private static final String[] STATE_FIELDS = {"state_cd_attend", "state_cd_middle", "state_cd_leave",
        "state_cd_cert"};
    private static final String[] CUSTOMER_FIELDS = {"customer_code", "customer_name", "customer_ename",
        "customer_url", "mobile_open_yn", "customer_contacts", "home_url", "kakao_pf_yn", "kakao_pf_url",
        "fingerprint_use_yn", "authcode_use_yn", "disable_virtual_beacon_mode_yn"};
    private static final String NO_INFO = "error.api.attend_info_is_null";
    private static final String ALREADY = "error.api.already_processed";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static JsonObject data;
    private static final Map<String, JsonObject[]> tokens = new HashMap<>();
    private static JsonArray objections = new JsonArray();
    private static JsonArray feedback = new JsonArray();

    static synchronized void reset() {
        String path = System.getProperty("stub.data", "stubs/server/data.json");
        try (Reader r = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read stub data " + path, e);
        }
        Crypto.load(System.getProperty("stub.settings", "src/main/res/values/deployment.xml"));
        tokens.clear();
        objections = new JsonArray();
        feedback = new JsonArray();
    }

    static synchronized void ensureLoaded() {
        if (data == null) {
            reset();
        }
    }

    static synchronized String dump() {
        ensureLoaded();
        JsonObject o = new JsonObject();
        o.add("customers", data.get("customers").deepCopy());
        o.add("objections", objections.deepCopy());
        o.add("feedback", feedback.deepCopy());
        return o.toString();
    }

    /** Answers a request for url (scheme://host/path, no query); null means an unknown path (404). */
    static synchronized JsonObject handle(String url, Map<String, String> p) {
        ensureLoaded();
        String u = bare(url);
        if (u.equals(bare(str(data, "customer_list_url")))) {
            return customerList(p);
        }
        if (u.equals(bare(str(data, "time_url")))) {
            return ok(LocalDateTime.now().format(STAMP));
        }
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            String prefix = bare(str(c, "customer_url")) + "/sacApp2/";
            if (u.startsWith(prefix)) {
                return sac(c, u.substring(prefix.length()), p);
            }
        }
        return null;
    }

    private static JsonObject sac(JsonObject c, String name, Map<String, String> p) {
        switch (name) {
            case "getToken.do":
                return login(c, p);
            case "notifyFeedback.do":
                feedback.add(toJson(p));
                return ok("");
            case "refreshToken.do", "getProTotalInfo.do", "proPtpBeaconInfo.do", "proLectureList.do",
                "proAttendCheck.do", "proAttendList.do", "proObjectionReq.do", "setGcmId.do":
                break;
            default:
                return null;
        }
        JsonObject[] owner = tokens.get(p.getOrDefault("token", ""));
        if (owner == null || owner[0] != c) {
            return error("error.api.tokeninvalid");
        }
        JsonObject prof = owner[1];
        JsonObject lec = lecture(prof, num(p.get("lno")));
        switch (name) {
            case "refreshToken.do":
                tokens.remove(p.get("token"));
                return ok(userInfo(c, prof));
            case "getProTotalInfo.do":
                return totalInfo(c);
            case "proPtpBeaconInfo.do":
                JsonObject v = new JsonObject();
                v.addProperty("local_name", str(prof, "local_name"));
                return ok(v);
            case "proLectureList.do":
                return lectureList(prof);
            case "proAttendCheck.do":
                return attendCheck(c, prof, lec, p);
            case "proAttendList.do":
                JsonArray history = lec == null ? new JsonArray() : array(lec, "history");
                return history.size() == 0 ? result(2, new JsonPrimitive("")) : ok(history.deepCopy());
            case "proObjectionReq.do":
                return objection(c, prof, lec, p);
            default:
                prof.addProperty("gcm_id", p.getOrDefault("gcm_id", ""));
                prof.addProperty("gcm_gubun", p.getOrDefault("gubun", ""));
                return ok("");
        }
    }

    private static JsonObject login(JsonObject c, Map<String, String> p) {
        String id;
        String pwd;
        try {
            id = Crypto.decrypt(p.get("id"), Crypto.seedKey());
            pwd = Crypto.decrypt(p.get("pwd"), Crypto.seedKey());
        } catch (Exception e) {
            return error("error.api.login_failed");
        }
        for (JsonElement e : array(c, "professors")) {
            JsonObject prof = e.getAsJsonObject();
            if (str(prof, "user_id").equals(id) && str(prof, "password").equals(pwd)) {
                return ok(userInfo(c, prof));
            }
        }
        return error("error.api.login_failed");
    }

    /** Issues a new token for prof and describes the user. */
    private static JsonObject userInfo(JsonObject c, JsonObject prof) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        String token = Crypto.hex(b);
        tokens.put(token, new JsonObject[] {c, prof});
        JsonObject v = new JsonObject();
        v.addProperty("token", token);
        for (String k : new String[] {"user_id", "user_nm", "user_no", "role"}) {
            v.addProperty(k, str(prof, k));
        }
        return v;
    }

    private static JsonObject totalInfo(JsonObject c) {
        JsonObject r = ok("");
        r.add("version", data.get("version").deepCopy());
        JsonObject ext = new JsonObject();
        for (String k : new String[] {"attend_decrypt_key", "allow_all_time_attending_yn", "pro_attend_yn"}) {
            ext.addProperty(k, str(c, k));
        }
        ext.add("global_notify_value", data.get("global_notify_value").deepCopy());
        r.add("extends_data", ext);
        return r;
    }

    private static JsonObject lectureList(JsonObject prof) {
        JsonArray list = new JsonArray();
        LocalDate today = LocalDate.now();
        for (JsonElement e : array(prof, "lectures")) {
            JsonObject lec = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String k : new String[] {"lecture_no", "class_no", "lecture_week"}) {
                o.addProperty(k, lec.get(k).getAsInt());
            }
            o.addProperty("day_week", DAY_NAMES[today.getDayOfWeek().getValue() - 1]);
            o.addProperty("lecture_date", today.format(DAY));
            o.addProperty("start_time", time(lec, "start_offset_min").format(HM));
            o.addProperty("end_time", time(lec, "end_offset_min").format(HM));
            for (String k : LECTURE_FIELDS) {
                o.addProperty(k, str(lec, k));
            }
            for (String k : STATE_FIELDS) {
                o.addProperty(k, str(lec, k).isEmpty() ? "0" : str(lec, k));
            }
            list.add(o);
        }
        return list.size() == 0 ? result(2, new JsonPrimitive("")) : ok(list);
    }

    private static JsonObject attendCheck(JsonObject c, JsonObject prof, JsonObject lec, Map<String, String> p) {
        int lno = num(p.get("lno"));
        int cno = num(p.get("cno"));
        String check = p.getOrDefault("check_type", "");
        if (lec == null || !(check.equals("1") || check.equals("2"))) {
            return error(NO_INFO);
        }
        int first = lec.get("class_no").getAsInt();
        int count = lec.has("class_count") ? lec.get("class_count").getAsInt() : 1;
        if (cno < first || cno >= first + count) {
            return error(NO_INFO);
        }
        String memo;
        try {
            memo = Crypto.decrypt(p.get("memo"), str(c, "attend_decrypt_key").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            memo = "";
        }
        if (!memo.startsWith(str(prof, "user_no")) || !memo.endsWith(String.valueOf(lno) + String.valueOf(cno))) {
            return error("error.api.invalid_memo");
        }
        String stateKey = check.equals("1") ? "state_cd_attend" : "state_cd_leave";
        if (!str(lec, stateKey).isEmpty() && !str(lec, stateKey).equals("0")) {
            return error(ALREADY);
        }
        LocalDateTime at = LocalDateTime.now();
        String errDate = p.getOrDefault("err_date", "");
        if (!errDate.isEmpty()) {
            try {
                at = LocalDateTime.parse(errDate, STAMP);
            } catch (DateTimeParseException e) {
                // not a valid resend time: use now
            }
        }
        LocalDateTime start = time(lec, "start_offset_min");
        boolean late = at.isAfter(start.plusMinutes(Math.max(0, num(str(lec, "attend_emin")))));
        int type = check.equals("1") && late ? 2 : 1;
        lec.addProperty(stateKey, String.valueOf(type));
        int week = num(p.get("lecture_week")) > 0 ? num(p.get("lecture_week")) : lec.get("lecture_week").getAsInt();
        JsonArray results = new JsonArray();
        for (int n = first; n < first + count; n++) {
            JsonObject rec = record(lec, week, n);
            if (rec == null) {
                rec = new JsonObject();
                rec.addProperty("lecture_week", week);
                rec.addProperty("class_no", String.valueOf(n));
                rec.addProperty("start_time", start.format(HM));
                rec.addProperty("end_time", time(lec, "end_offset_min").format(HM));
                rec.addProperty("attend_type", String.valueOf(type));
                rec.addProperty("attend_date", at.format(DAY));
                rec.addProperty("attend_time", "");
                rec.addProperty("leave_time", "");
                rec.addProperty("objection_status", "0");
                array(lec, "history").add(rec);
            }
            if (check.equals("1")) {
                rec.addProperty("attend_type", String.valueOf(type));
                rec.addProperty("attend_time", at.format(STAMP));
            } else {
                rec.addProperty("leave_time", at.format(STAMP));
            }
            JsonObject one = new JsonObject();
            one.addProperty("class_no", n);
            one.addProperty("attend_type", type);
            results.add(one);
        }
        JsonObject r = ok(check.equals("1") ? "출석 처리되었습니다." : "퇴실 처리되었습니다.");
        r.addProperty("attend_type", type);
        r.addProperty("attend_time", at.format(STAMP));
        r.add("attend_result_list", results);
        return r;
    }

    private static JsonObject objection(JsonObject c, JsonObject prof, JsonObject lec, Map<String, String> p) {
        int week = num(p.get("lecture_week"));
        JsonObject rec = lec == null ? null : record(lec, week, num(p.get("cno")));
        if (rec == null) {
            return error(NO_INFO);
        }
        if (p.getOrDefault("reason_cd", "").isEmpty()) {
            return error("error.api.objection_reason_empty");
        }
        if (num(str(rec, "objection_status")) >= 2) {
            return error(ALREADY);
        }
        JsonObject o = toJson(p);
        o.remove("token");
        o.addProperty("customer_code", str(c, "customer_code"));
        o.addProperty("user_id", str(prof, "user_id"));
        objections.add(o);
        rec.addProperty("objection_status", "2");
        if ("Y".equalsIgnoreCase(p.get("cascade_yn"))) {
            for (JsonElement e : array(lec, "history")) {
                JsonObject x = e.getAsJsonObject();
                int status = num(str(x, "objection_status"));
                if (x.get("lecture_week").getAsInt() == week && status >= 0 && status < 2) {
                    x.addProperty("objection_status", "2");
                }
            }
        }
        return ok("이의신청이 접수되었습니다.");
    }

    private static JsonObject customerList(Map<String, String> p) {
        String code = p.getOrDefault("customer_code", "").trim();
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            if (code.isEmpty() || code.equalsIgnoreCase(str(c, "customer_code"))) {
                JsonObject o = new JsonObject();
                for (String k : CUSTOMER_FIELDS) {
                    o.addProperty(k, str(c, k));
                }
                list.add(o);
            }
        }
        return list.size() == 0 ? result(2, new JsonPrimitive("")) : ok(list);
    }

    /** Now plus the lecture's offset in minutes, clamped to today (00:00 .. 23:59). */
    private static LocalDateTime time(JsonObject lec, String offsetKey) {
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        LocalDateTime t = now.plusMinutes(lec.get(offsetKey).getAsLong());
        if (t.toLocalDate().isBefore(now.toLocalDate())) {
            return now.toLocalDate().atStartOfDay();
        }
        if (t.toLocalDate().isAfter(now.toLocalDate())) {
            return now.toLocalDate().atTime(23, 59);
        }
        return t;
    }

    private static JsonObject lecture(JsonObject prof, int lno) {
        for (JsonElement e : array(prof, "lectures")) {
            if (e.getAsJsonObject().get("lecture_no").getAsInt() == lno) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject record(JsonObject lec, int week, int cno) {
        for (JsonElement e : array(lec, "history")) {
            JsonObject rec = e.getAsJsonObject();
            if (rec.get("lecture_week").getAsInt() == week && num(str(rec, "class_no")) == cno) {
                return rec;
            }
        }
        return null;
    }

    static JsonObject error(String code) {
        return result(0, new JsonPrimitive(code));
    }

    private static JsonObject ok(String value) {
        return result(1, new JsonPrimitive(value));
    }

    private static JsonObject ok(JsonElement value) {
        return result(1, value);
    }

    private static JsonObject result(int result, JsonElement value) {
        JsonObject r = new JsonObject();
        r.addProperty("result", result);
        r.add("value", value);
        return r;
    }

    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String bare(String url) {
        return url.replaceFirst("^https?://", "");
    }

    private static JsonObject toJson(Map<String, String> p) {
        JsonObject o = new JsonObject();
        p.forEach(o::addProperty);
        return o;
    }
}
