/*
 * Stand-in for the account (sign-in) server, the game's update server and the statistics server;
 * used by tests and the README's start.
 *
 * Everything lives in memory and every answer is computed from what was sent and stored
 * (accounts, sub-accounts, codes, tokens, captchas, cancellation state). The SDK calls are the
 * paths of com.zz.sdk.util.Constants.Api.
 * GET /game/<name> serves files of the game directory, GET /stat?... records the query,
 * GET /sdk/help/... is a plain help page, and
 * POST /sdk/<call> takes form bodies and answers {"success":..,"code":..,"desc":..,...} JSON.
 */
package com.talderia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the account, game-file and statistics calls over the JDK's built-in HttpServer on a
 * cached thread pool, keeping all accounts, tokens, codes and captchas in this instance's maps, so
 * nothing outlives stop(). Each SDK request merges its query and form body, with body fields
 * overriding query fields of the same name, and then goes through the synchronized call method, so
 * changes to the shared maps happen one at a time even when exchanges run on different pool
 * threads. The reply starts as success with code 0; a Fail from any helper replaces it with that
 * code and description, and the HTTP status stays 200. An unknown path makes call return false,
 * which is turned into a Fail with code 404, and the response also has HTTP status 404. Login and
 * verification calls hand out random tokens; later calls such as sub/list and logout/main find the
 * account again through loginTokens, or through tempTokens when the token was issued by
 * verify/phone or verify/account.
 */
public final class StandInServer {
    /** The cooling-off period before a cancellation is executed, as the SDK's notices say. */
    private static final long SEVEN_DAYS = 7L * 24 * 60 * 60 * 1000;
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";
    private static final DateTimeFormatter BIRTH =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    private static final String JSON = "application/json; charset=utf-8";

    /** A sub-account (role) of a main account; times are -1 when it is not being cancelled. */
    private static final class Sub {
        final String uid;
        final String nickname;
        long applyTime = -1;
        long executeTime = -1;
        Sub(String uid, String nickname) { this.uid = uid; this.nickname = nickname; }
    }

    private static final class Account {
        final String uid;
        final String name;
        final int userType; // 1 phone, 2 account, 3 tourist, 4 third
        final List<Sub> subs = new ArrayList<Sub>();
        String password = "";
        String phone = "";
        String bindPhone = "";
        String realName = "";
        String idCard = "";
        boolean modifiedRealName;
        String lastSubUid = "";
        long cancelApply = -1;
        long cancelExecute = -1;
        Account(String uid, String name, int userType) { this.uid = uid; this.name = name; this.userType = userType; }
    }

    private static final class Captcha {
        final int answer;
        boolean passed;
        Captcha(int answer) { this.answer = answer; }
    }

    /** A failed call: non-zero code and a Chinese description. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String desc) { super(desc); this.code = code; }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File gameDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> loginTokens = new HashMap<String, Account>();
    private final Map<String, Account> tempTokens = new HashMap<String, Account>();
    private final Map<String, Account> tourists = new HashMap<String, Account>();
    private final Map<String, String> codes = new HashMap<String, String>();     // still usable
    private final Map<String, String> lastCodes = new HashMap<String, String>(); // last sent
    private final Map<String, Captcha> captchas = new HashMap<String, Captcha>();
    private final List<String> statQueries = new ArrayList<String>();
    private final List<String> events = new ArrayList<String>();
    private int nextUid = 10000001;
    private int touristCount;

    private StandInServer(File gameDir) throws IOException {
        this.gameDir = gameDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.setExecutor(executor);
        server.createContext("/game/", this::handleGame);
        server.createContext("/stat", this::handleStat);
        server.createContext("/sdk/", this::handleSdk);
        server.createContext("/sdk/help/", ex -> send(ex, 200, "text/html; charset=utf-8",
                "<html><body><h3>账号问题</h3><p>请联系客服找回账号。</p></body></html>".getBytes(StandardCharsets.UTF_8)));
    }

    /** Binds 127.0.0.1:18080 and starts serving; gameDir (files for GET /game/) may be null. */
    public static StandInServer start(File gameDir) throws IOException {
        StandInServer s = new StandInServer(gameDir);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds (or updates) an account that can sign in with account and password; phone may be null/"". */
    public synchronized void addAccount(String account, String password, String phone) {
        Account a = accounts.containsKey(account) ? accounts.get(account) : newAccount(account, 2);
        a.password = password == null ? "" : password;
        a.phone = phone == null ? "" : phone;
        a.bindPhone = a.phone;
    }

    public synchronized void addSubAccount(String account, String subUid, String nickname) {
        Account a = accounts.get(account);
        if (a == null) {
            throw new IllegalArgumentException("no account " + account);
        }
        a.subs.add(new Sub(subUid, nickname));
    }

    /** Last code sent to that phone (SMS or voice), null if none. */
    public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

    /** Raw query strings of each GET /stat, in order. */
    public synchronized List<String> statQueries() { return new ArrayList<String>(statQueries); }

    /** "category/action/count" of each event posted. */
    public synchronized List<String> events() { return new ArrayList<String>(events); }

    private void handleGame(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/game/".length());
        File f = gameDir == null || name.isEmpty() ? null : new File(gameDir, name);
        if (f != null && f.isFile() && f.getCanonicalPath().startsWith(gameDir.getCanonicalPath() + File.separator)) {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleStat(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        synchronized (this) {
            statQueries.add(q == null ? "" : q);
        }
        send(ex, 200, JSON, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
    }

    private void handleSdk(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/sdk/".length());
        Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
        p.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("success", true);
        reply.put("code", 0);
        reply.put("desc", "成功");
        boolean known = true;
        try {
            known = call(path, p, reply);
            check(known, 404, "接口不存在");
        } catch (Fail f) {
            reply.clear();
            reply.put("success", false);
            reply.put("code", f.code);
            reply.put("desc", f.getMessage());
        }
        send(ex, known ? 200 : 404, JSON, json(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one SDK call, adding its reply fields; false for an unknown path. */
    private synchronized boolean call(String path, Map<String, String> p, Map<String, Object> r) throws Fail {
        Account a;
        Captcha c;
        String phone;
        String type;
        switch (path) {
            case "realname/sms":
                account(p);
                sendCode(phone(p));
                break;
            case "code/send":
            case "phone/regc":
                sendCode(phone(p));
                break;
            case "code/voice":
                phone = phone(p);
                c = captchas.get(str(p, "captchaKey"));
                check(c != null && c.passed, 1005, "请先完成图形验证");
                sendCode(phone);
                break;
            case "captcha/get":
                int x = 1 + random.nextInt(9);
                int y = 1 + random.nextInt(9);
                String key = token();
                captchas.put(key, new Captcha(x + y));
                r.put("captchaKey", key);
                r.put("question", x + "+" + y + "=?");
                break;
            case "captcha/check":
                c = captchas.get(str(p, "captchaKey"));
                check(c != null, 1005, "图形验证已失效");
                check(String.valueOf(c.answer).equals(str(p, "answer").trim()), 1005, "图形验证答案错误");
                c.passed = true;
                break;
            case "login/phone":
                phone = phone(p);
                checkCode(phone, p, true);
                a = byPhone(phone);
                if (a == null) {
                    a = newAccount("p" + phone, 1);
                    a.phone = phone;
                    a.bindPhone = phone;
                }
                login(a, 1, r);
                break;
            case "login/account":
                login(checkPassword(p), 2, r);
                break;
            case "login/quick":
                String device = need(p, "deviceId");
                a = tourists.get(device);
                if (a == null) {
                    a = newAccount("游客" + (++touristCount), 3);
                    tourists.put(device, a);
                }
                login(a, 3, r);
                break;
            case "login/third":
                String name = need(p, "channel") + "_" + need(p, "openId");
                need(p, "accessToken");
                login(accounts.containsKey(name) ? accounts.get(name) : newAccount(name, 4), 4, r);
                break;
            case "realname/check":
                a = account(p);
                check(loginTokens.get(str(p, "token")) == a, 1004, "登录已失效，请重新登录");
                r.put("realNameDone", !a.realName.isEmpty());
                r.put("needAuth", a.realName.isEmpty());
                break;
            case "realname/verify":
                realNameVerify(p, r);
                break;
            case "verify/phone":
                phone = phone(p);
                checkCode(phone, p, false);
                a = byPhone(phone);
                check(a != null, 1011, "该手机号未绑定账号");
                codes.remove(phone);
                r.put("tempAccessToken", newToken(tempTokens, a));
                break;
            case "verify/account":
                r.put("tempAccessToken", newToken(tempTokens, checkPassword(p)));
                break;
            case "logout/check":
                r.put("accountInfo", Collections.singletonMap("passCardUid", byToken(p).uid));
                break;
            case "sub/list":
                a = byToken(p);
                String status = str(p, "status");
                check("0".equals(status) || "1".equals(status), 1009, "参数错误：status");
                List<Object> list = new ArrayList<Object>();
                for (Sub s : a.subs) {
                    if ((s.applyTime != -1) == "1".equals(status)) {
                        list.add(entry(s.uid, s.nickname, s.applyTime, s.executeTime));
                    }
                }
                r.put("list", list);
                break;
            case "sub/switch":
                a = byToken(p);
                a.lastSubUid = sub(a, p).uid;
                break;
            case "logout/main":
                a = byToken(p);
                type = str(p, "type");
                check("0".equals(type) || "1".equals(type), 1009, "参数错误：type");
                if ("1".equals(type)) {
                    a.cancelApply = a.cancelExecute = -1;
                } else if (a.cancelApply == -1) {
                    a.cancelApply = System.currentTimeMillis();
                    a.cancelExecute = a.cancelApply + SEVEN_DAYS;
                }
                r.put("list", Collections.singletonList(entry(a.uid, a.name, a.cancelApply, a.cancelExecute)));
                break;
            case "logout/sub":
                Sub s = sub(byToken(p), p);
                type = str(p, "type");
                check("0".equals(type) || "1".equals(type), 1009, "参数错误：type");
                boolean cancelling = s.applyTime != -1;
                check(cancelling == "1".equals(type), 1012, cancelling ? "该子账号已在注销中" : "该子账号未在注销中");
                s.applyTime = cancelling ? -1 : System.currentTimeMillis();
                s.executeTime = cancelling ? -1 : s.applyTime + SEVEN_DAYS;
                r.put("list", Collections.singletonList(entry(s.uid, s.nickname, s.applyTime, s.executeTime)));
                break;
            case "logout/revoke":
                a = byToken(p);
                a.cancelApply = a.cancelExecute = -1;
                break;
            case "password/reset":
                phone = phone(p);
                String pw = str(p, "password");
                check(pw.length() >= 6 && pw.length() <= 20, 1010, "密码长度需为6到20位");
                checkCode(phone, p, false);
                a = byPhone(phone);
                check(a != null, 1011, "该手机号未绑定账号");
                codes.remove(phone);
                a.password = pw;
                break;
            case "event":
                events.add(str(p, "category") + "/" + str(p, "action") + "/" + str(p, "count"));
                break;
            default:
                return false;
        }
        return true;
    }

    private void realNameVerify(Map<String, String> p, Map<String, Object> r) throws Fail {
        Account a = account(p);
        String name = str(p, "realName").trim();
        int len = name.codePointCount(0, name.length());
        check(len >= 2 && len <= 15, 1006, "姓名需为2到15个字");
        String card = str(p, "idCard").trim().toUpperCase();
        LocalDate birth = birthOf(card);
        check(birth != null, 1007, "身份证号码不正确");
        String phone = str(p, "phone");
        if (!phone.isEmpty()) {
            checkCode(phone, p, true);
            a.bindPhone = phone;
        }
        a.modifiedRealName |= !a.realName.isEmpty();
        a.realName = name;
        a.idCard = card;
        r.put("adultFlag", isAdult(birth) ? 1 : 0);
        r.put("realName", name);
        r.put("idCard", card);
    }

    /** Birth date of a GB 11643 card number with the right check char; null when not valid. */
    private static LocalDate birthOf(String card) {
        if (!card.matches("[0-9]{17}[0-9X]")) return null;
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (card.charAt(i) - '0') * WEIGHTS[i];
        if (CHECK_CHARS.charAt(sum % 11) != card.charAt(17)) return null;
        try {
            LocalDate d = LocalDate.parse(card.substring(6, 14), BIRTH);
            return d.isAfter(LocalDate.now()) ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isAdult(LocalDate birth) { return Period.between(birth, LocalDate.now()).getYears() >= 18; }

    private void login(Account a, int loginType, Map<String, Object> r) {
        LocalDate birth = a.realName.isEmpty() ? null : birthOf(a.idCard);
        r.put("uid", a.uid);
        r.put("account", a.name);
        r.put("token", newToken(loginTokens, a));
        r.put("phone", a.phone);
        r.put("bindPhone", a.bindPhone);
        r.put("userType", a.userType);
        r.put("loginType", loginType);
        r.put("authStatus", a.realName.isEmpty() ? 0 : birth != null && isAdult(birth) ? 2 : 1);
        r.put("realName", a.realName);
        r.put("idCard", a.idCard);
        r.put("modifiedRealName", a.modifiedRealName);
        r.put("subUid", a.lastSubUid);
        if (a.cancelApply != -1) {
            r.put("cancelApplyTime", a.cancelApply);
            r.put("cancelExecuteTime", a.cancelExecute);
        }
    }

    private Account newAccount(String name, int userType) {
        Account a = new Account(String.valueOf(nextUid++), name, userType);
        accounts.put(name, a);
        return a;
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone) || phone.equals(a.bindPhone)) {
                return a;
            }
        }
        return null;
    }

    private Account account(Map<String, String> p) throws Fail {
        Account a = accounts.get(str(p, "account"));
        check(a != null, 1003, "账号不存在");
        return a;
    }

    private Account checkPassword(Map<String, String> p) throws Fail {
        Account a = accounts.get(str(p, "account"));
        String pw = str(p, "password");
        check(a != null && !pw.isEmpty() && pw.equals(a.password), 1003, "账号或密码错误");
        return a;
    }

    /** The account of a login token or a temp token. */
    private Account byToken(Map<String, String> p) throws Fail {
        String t = str(p, "token");
        Account a = loginTokens.containsKey(t) ? loginTokens.get(t) : tempTokens.get(t);
        check(a != null, 1004, "登录已失效，请重新登录");
        return a;
    }

    private Sub sub(Account a, Map<String, String> p) throws Fail {
        for (Sub s : a.subs) {
            if (s.uid.equals(str(p, "subUid"))) {
                return s;
            }
        }
        throw new Fail(1008, "子账号不存在");
    }

    private String phone(Map<String, String> p) throws Fail {
        String phone = str(p, "phone");
        check(phone.matches("1[0-9]{10}"), 1001, "手机号格式不正确");
        return phone;
    }

    private void sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        lastCodes.put(phone, code);
    }

    /** Checks the code sent to the phone; consumes it when asked (otherwise the caller does). */
    private void checkCode(String phone, Map<String, String> p, boolean consume) throws Fail {
        String code = codes.get(phone);
        check(code != null && code.equals(str(p, "code")), 1002, "验证码错误");
        if (consume) {
            codes.remove(phone);
        }
    }

    private static Map<String, Object> entry(String uid, String nickname, long apply, long execute) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("uid", uid);
        m.put("nickname", nickname);
        m.put("applyTime", apply);
        m.put("executeTime", execute);
        return m;
    }

    private String newToken(Map<String, Account> tokens, Account a) {
        String t = token();
        tokens.put(t, a);
        return t;
    }

    private String token() { return new BigInteger(130, random).toString(32); }

    private static void check(boolean ok, int code, String desc) throws Fail {
        if (!ok) throw new Fail(code, desc);
    }

    private static String str(Map<String, String> p, String key) { return p.containsKey(key) ? p.get(key) : ""; }

    private static String need(Map<String, String> p, String key) throws Fail {
        check(!str(p, key).isEmpty(), 1009, "缺少参数：" + key);
        return str(p, key);
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            ex.close();
        }
    }

    private static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        } else if (o instanceof List) {
            for (Object x : (List<?>) o) {
                sb.append(sb.length() == 0 ? "[" : ",").append(json(x));
            }
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        String s = o.toString();
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
