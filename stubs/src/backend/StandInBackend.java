// A stand-in for the app's servers (the service backends, RongBao, the SMS gateway and the web pages),
// which cannot be had here. One small HTTP server; the app reaches it through the JVM proxy setting.
// See shared/backend.md for what each route does.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInBackend {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final BigDecimal ZERO = BigDecimal.ZERO;
    static final Pattern DIGITS = Pattern.compile("\\d+");

    static class Member {
        String uid, phone, name, pwd, contact = "", address = "", province = "", city = "", tel = "";
        String memberNo, personName = "", certNo = "", mobile = "", payPwd, rnTime = "";
        BigDecimal cash = ZERO, prepay = ZERO, bond = ZERO, freeze = ZERO;
        Map<String, Object> userType;
        final List<Map<String, Object>> cards = new ArrayList<>(), rows = new ArrayList<>(), msgs = new ArrayList<>();
    }

    static class Order {
        String uid, money, stime;
        Map<String, Object> bean;
        final List<Map<String, Object>> flow = new ArrayList<>(), tms = new ArrayList<>();
    }

    static class Fail extends RuntimeException {
        final String code;
        Fail(String code, String why) { super(why); this.code = code; }
    }

    static class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private HttpServer server;
    private ExecutorService pool;
    private final SecureRandom rnd = new SecureRandom();
    private JsonObject seed;
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, List<String>> inboxes = new HashMap<>();
    private final Map<String, Map<String, String>> pending = new HashMap<>();
    private final Set<String> claimed = new HashSet<>();
    private final Map<String, String> vipLink = new HashMap<>(), vipTime = new HashMap<>();
    private int uidSeq, seq;

    // ---------------------------------------------------------------- Java API

    public static StandInBackend start(int port) {
        StandInBackend s = new StandInBackend();
        s.reset();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newCachedThreadPool();
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized void reset() {
        members.clear(); orders.clear(); inboxes.clear(); pending.clear(); claimed.clear();
        vipLink.clear(); vipTime.clear();
        uidSeq = 10000; seq = 0;
        String f = System.getProperty("standin.seed", "stubs/seed.json");
        try {
            seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("seed file " + f, e);
        }
    }

    public synchronized String latestCode(String phone) {
        List<String> in = inboxes.get(phone);
        if (in == null || in.isEmpty()) return null;
        String code = null;
        Matcher mt = DIGITS.matcher(in.get(in.size() - 1));
        while (mt.find()) if (mt.group().length() >= 4 && mt.group().length() <= 8) code = mt.group();
        return code;
    }

    public synchronized List<String> inbox(String phone) {
        List<String> in = inboxes.get(phone);
        return in == null ? new ArrayList<String>() : new ArrayList<>(in);
    }

    public synchronized void setSeed(String key, String value) {
        JsonObject u = seed.getAsJsonObject("update");
        (u.has(key) ? u : seed).addProperty(key, value);
    }

    public synchronized String addMember(String phone, String password) {
        phone = phone == null ? "" : phone.trim();
        if (phone.isEmpty() || byPhone(phone) != null) return null;
        Member x = new Member();
        x.uid = String.valueOf(++uidSeq);
        x.phone = x.name = phone;
        x.pwd = password == null ? "" : password;
        members.put(x.uid, x);
        msg(x, "红包", sv("redPacket"), "新会员红包，点击领取", "");
        return x.uid;
    }

    public synchronized String realname(String uid, String name, String certNo) {
        Member x = byUid(uid);
        try {
            return x == null ? null : rn(x, name, certNo, x.phone);
        } catch (Fail f) {
            return null;
        }
    }

    public synchronized String bindCard(String memberNo, String cardNo, String phone) {
        try {
            return bind(byNo(memberNo), cardNo, phone, "借记卡");
        } catch (Fail f) {
            return null;
        }
    }

    public synchronized void setBalance(String memberNo, String cash) {
        Member x = byNo(memberNo);
        if (x == null) throw new IllegalArgumentException("no member " + memberNo);
        x.cash = new BigDecimal(cash.trim());
    }

    /** Moves the newest order to another day (yyyy-MM-dd), as if it had been sent then. */
    public synchronized void dateLastOrder(String day) {
        Order o = orders.get(orders.size() - 1);
        o.stime = day + o.stime.substring(10);
        o.bean.put("createTime", o.stime);
    }

    public static void main(String[] args) {
        StandInBackend s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println(s.port());
    }

    // ---------------------------------------------------------------- state helpers

    private static Fail fail(String why) { return new Fail("0001", why); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()); }

    private static String money(BigDecimal b) { return b.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    private static BigDecimal amount(String s) {
        try {
            BigDecimal b = new BigDecimal(s.trim());
            if (b.signum() > 0) return b;
        } catch (RuntimeException e) {
            // falls through
        }
        throw fail("金额不正确");
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static List<Object> list(Object... items) { return new ArrayList<>(Arrays.asList(items)); }

    static List<Object> res(String r) { return list(m("result", r)); }

    static <T> List<T> page(List<T> l, int from, int to) {
        from = Math.max(0, from);
        to = Math.min(l.size(), to);
        return from >= to ? new ArrayList<T>() : new ArrayList<>(l.subList(from, to));
    }

    static int num(String s, int d) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return d;
        }
    }

    private String sv(String k) {
        JsonObject u = seed.getAsJsonObject("update");
        JsonElement e = u.has(k) ? u.get(k) : seed.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private List<Map<String, String>> seedList(String k) {
        List<Map<String, String>> r = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(k)) {
            Map<String, String> o = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) o.put(f.getKey(), f.getValue().getAsString());
            r.add(o);
        }
        return r;
    }

    private Map<String, String> find(String k, String field, String value) {
        for (Map<String, String> o : seedList(k)) if (o.get(field).equals(value)) return o;
        return null;
    }

    private String bankName(String cardNo) {
        String best = null, name = "银行卡";
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("banks").entrySet())
            if (cardNo.startsWith(e.getKey()) && (best == null || e.getKey().length() > best.length())) {
                best = e.getKey();
                name = e.getValue().getAsString();
            }
        return name;
    }

    private Member byUid(String uid) { return uid == null ? null : members.get(uid.trim()); }

    private Member byPhone(String p) {
        for (Member x : members.values()) if (x.phone.equals(p)) return x;
        return null;
    }

    private Member byNo(String no) {
        for (Member x : members.values()) if (x.memberNo != null && x.memberNo.equals(no)) return x;
        return null;
    }

    private List<String> vipsOf(String uid) {
        List<String> r = new ArrayList<>();
        for (Map<String, String> c : seedList("cards")) if (uid.equals(vipLink.get(c.get("vip")))) r.add(c.get("vip"));
        return r;
    }

    private void sms(String phone, String text) {
        List<String> in = inboxes.get(phone);
        if (in == null) inboxes.put(phone, in = new ArrayList<>());
        in.add(text);
    }

    private void sendCode(String phone) {
        sms(phone, "【支付平台】您的验证码为" + (100000 + rnd.nextInt(900000)) + "，请勿泄露给他人。");
    }

    private void checkCode(String phone, String code) {
        String c = latestCode(phone);
        if (c == null || !c.equals(code)) throw fail("验证码不正确");
    }

    private void msg(Member x, String stype, String title, String mess, String code) {
        x.msgs.add(m("id", String.valueOf(++seq), "mess", mess, "title", title, "stype", stype, "idxmess", title,
                "code", code, "uid", x.uid, "mem_id", x.phone, "createtime", now()));
    }

    private void row(Member x, BigDecimal amt, String payout, String remark, BigDecimal balance) {
        x.rows.add(m("rid", String.valueOf(++seq), "money", money(amt), "remark", remark, "payout", payout,
                "ctime", now(), "balance", money(balance)));
    }

    private String rn(Member x, String name, String cert, String tel) {
        if (x.memberNo != null) throw fail("已经实名认证");
        if (name == null || name.trim().isEmpty()) throw fail("姓名没有填写");
        if (cert == null || cert.trim().length() != 18) throw fail("身份证号不正确");
        x.memberNo = String.format("88%08d", ++seq);
        x.personName = name.trim();
        x.certNo = cert.trim();
        x.mobile = tel;
        x.rnTime = now();
        return x.memberNo;
    }

    private String bind(Member x, String cardNo, String phone, String type) {
        if (x == null || x.memberNo == null) throw fail("请先实名认证");
        String no = cardNo == null ? "" : cardNo.replace(" ", "");
        if (!no.matches("\\d{12,19}")) throw fail("银行卡号不正确");
        if (x.cards.size() >= 5) throw fail("最多绑定5张银行卡");
        for (Map<String, Object> c : x.cards) if (no.equals(c.get("bank_card_no"))) throw fail("该银行卡已绑定");
        String id = String.format("B%06d", ++seq);
        x.cards.add(m("member_no", x.memberNo, "cust_mem_id", x.phone, "bind_id", id, "bank_name", bankName(no),
                "bank_code", "", "card_type", type, "card_info", "", "phone_no", phone == null ? "" : phone, "bank_card_no", no));
        return id;
    }

    private Map<String, Object> card(Member x, String bindId) {
        if (x != null) for (Map<String, Object> c : x.cards) if (c.get("bind_id").equals(bindId)) return c;
        return null;
    }

    private Map<String, Object> loginRec(Member x) {
        return m("address", x.address, "contact", x.contact.isEmpty() ? x.name : x.contact, "uid", x.uid,
                "name", x.name, "mem_id", x.phone, "password", x.pwd);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI u = ex.getRequestURI();
            String path = u.getPath() == null ? "/" : u.getPath();
            String host = u.getRawAuthority() != null ? u.getRawAuthority() : ex.getRequestHeaders().getFirst("Host");
            Map<String, String> p = new HashMap<>();
            form(u.getRawQuery(), p);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
            String body = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            synchronized (this) {
                r = route(path, p, body, "http://" + (host == null ? "127.0.0.1:" + port() : host));
            }
        } catch (Exception e) {
            r = text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type.startsWith("text") ? r.type + "; charset=utf-8" : r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private static void form(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static Reply text(int st, String s) { return new Reply(st, "text/plain", s.getBytes(StandardCharsets.UTF_8)); }

    private static Reply text(String s) { return text(200, s); }

    private static Reply json(Object o) { return text(GSON.toJson(o)); }

    private static Reply html(String title, String body) {
        String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
        return new Reply(200, "text/html", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Reply route(String path, Map<String, String> q, String body, String base) throws IOException {
        if (path.equals("/app/WebAppController/json.html") || path.equals("/tlkjydb/WebAppController/json.html")) {
            Object o = service(body, base);
            return o instanceof String ? text((String) o) : json(o);
        }
        Map<String, String> p = new HashMap<>(q);
        form(body.trim(), p);
        for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().equals("smsg")) e.setValue(e.getValue().trim());
        try {
            switch (path) {
                case "/APPLogin.ashx": return json(appLogin(g(p, "uid"), base));
                case "/getorderlist.ashx": return json(orderList(g(p, "uid"), num(g(p, "start"), 0), num(g(p, "end"), 100)));
                case "/TMSLogin.ashx": return json(tmsLogin(g(p, "vip"), g(p, "cardid")));
                case "/GetVIPInfo.ashx": return vipInfo(g(p, "vip"));
                case "/BindTMSVIP.ashx": return text(bindVip(g(p, "vip"), g(p, "uid")));
                case "/RegTMSVIP.ashx": return json(regVip(p));
                case "/RBCommon.ashx": return text(rbCommon(p));
                case "/RongBaoInterface.ashx": return rongBao(g(p, "state"), p);
                case "/TLYsqMemberInfoUpdate.ashx": return json(tmsFlow(g(p, "state"), g(p, "wlid"), g(p, "wyid")));
                case "/submitdata/service.asmx/g_Submit": return gateway(g(p, "sdst"), p.get("smsg"));
                case "/wldownload/index.html": case "/wldownload/jhb.html": return orderPage();
                case "/html/rule.html": return rulePage();
                case "/html/advert.html": return html("活动", "<p>" + esc(sv("advert")) + "</p>");
                case "/question/wlname.aspx": return companyPage(g(p, "name"));
                default:
                    if (path.equals(sv("downloadUrl"))) return download();
                    return text(404, "not found: " + path);
            }
        } catch (Fail f) {
            if (path.equals("/RegTMSVIP.ashx")) return json(m("state", "N", "msg", f.code + ":" + f.getMessage(), "data", list()));
            return text(f.code + ":" + f.getMessage());
        }
    }

    private static String g(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    // ---------------------------------------------------------------- JSON services

    private Object service(String body, String base) {
        JsonObject o = new JsonParser().parse(body).getAsJsonObject();
        Map<String, String> a = new HashMap<>();
        JsonElement pn = o.get("proName");
        if (pn != null && pn.isJsonObject())
            for (Map.Entry<String, JsonElement> e : pn.getAsJsonObject().entrySet())
                a.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString().trim());
        String method = o.has("methodName") ? o.get("methodName").getAsString() : "";
        Member x = byUid(a.get("uid"));
        switch (method) {
            case "addrbtelreg":
                if (g(a, "memid").isEmpty() || g(a, "pas").isEmpty()) return res("no");
                return res(addMember(g(a, "memid"), g(a, "pas")) == null ? "exists" : "ok");
            case "loginrb": {
                Member y = byPhone(g(a, "mem"));
                return y == null || !y.pwd.equals(g(a, "password")) ? res("no") : list(loginRec(y));
            }
            case "updateforgetpwdrb":
            case "updateforgetpwd": {
                Member y = byPhone(g(a, "tel"));
                if (y == null || g(a, "newpass").isEmpty() || method.equals("updateforgetpwd") && y != x) return res("no");
                y.pwd = g(a, "newpass");
                return res("ok");
            }
            case "addusertype":
                if (x == null) return res("no");
                x.userType = m("type", "1", "tel", g(a, "tel"), "vip", g(a, "vip"), "cardnum", g(a, "cardnum"), "uid", x.uid, "name", g(a, "name"));
                return res("ok");
            case "getusertype":
                return x == null || x.userType == null ? list() : list(x.userType);
            case "getTabCommonPickupInfo":
                if (x == null) return list();
                return list(m("contact", x.contact.isEmpty() ? x.name : x.contact, "Address", x.address, "Province", x.province,
                        "tel", x.tel.isEmpty() ? x.phone : x.tel, "city", x.city));
            case "updateregname":
                if (x == null) return res("no");
                x.contact = g(a, "username"); x.tel = g(a, "tel"); x.city = g(a, "city"); x.address = g(a, "address");
                return res("ok");
            case "gettabbank": {
                List<Object> r = list();
                if (x != null) for (String vip : vipsOf(x.uid)) {
                    Map<String, String> c = find("cards", "vip", vip);
                    r.add(m("id", String.valueOf(r.size() + 1), "cardtype", "", "cardname", c.get("cardname"), "cardnum", c.get("cardnum"),
                            "vip", vip, "uid", x.uid, "orderid", "", "createtime", vipTime.get(vip), "updatetime", vipTime.get(vip)));
                }
                return r;
            }
            case "addordernewwebphonerb":
            case "addordernewwebphone":
                return addOrder(x, a);
            case "getqueryresultjhbrb":
                return query(x, a);
            case "gettaborderflowjhb": {
                for (Order od : orders) if (od.bean.get("code").equals(g(a, "code"))) {
                    List<Map<String, Object>> r = new ArrayList<>(od.flow);
                    Collections.reverse(r);
                    return r;
                }
                return list();
            }
            case "getrbmoneylist": {
                if (x == null) return "";
                List<Map<String, Object>> r = new ArrayList<>(x.rows);
                Collections.reverse(r);
                r = page(r, num(g(a, "start"), 1) - 1, num(g(a, "end"), 10));
                return r.isEmpty() ? "" : r;
            }
            case "getusersendmess": {
                if (x == null) return list();
                List<Map<String, Object>> r = new ArrayList<>(x.msgs);
                Collections.reverse(r);
                return r;
            }
            case "receiveredpacket": {
                if (x == null) return res("no");
                for (Map<String, Object> mg : x.msgs)
                    if (mg.get("id").equals(g(a, "tid")) && "红包".equals(mg.get("stype"))) {
                        if (!claimed.add(g(a, "tid"))) return res("received");
                        BigDecimal amt = new BigDecimal((String) mg.get("title"));
                        x.cash = x.cash.add(amt);
                        row(x, amt, "1", "领取红包", x.cash);
                        return res("ok");
                    }
                return res("no");
            }
            case "getupdate":
                return list(m("os", sv("os"), "downloadUrl", base + sv("downloadUrl"), "installVersion", sv("installVersion"),
                        "description", sv("description"), "fileName", sv("fileName")));
            default:
                return res("error");
        }
    }

    private Object addOrder(Member x, Map<String, String> a) {
        String name = g(a, "name"), tel = g(a, "tel"), addr = g(a, "addr"), wl = g(a, "wlname"), money = g(a, "money");
        if (x == null || name.isEmpty() || tel.isEmpty() || addr.isEmpty()) return res("INSERTNULL");
        int n = ++seq;
        Date d = new Date();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d);
        String code = String.format("JH%08d", n), old = String.format("YD%010d", n);
        Map<String, String> co = find("companies", "name", wl);
        String wlid = co == null ? "" : co.get("wlid"), tmsid = co == null ? "" : String.format("T%08d", n);
        double price;
        try {
            price = Double.parseDouble(money);
        } catch (RuntimeException e) {
            price = 0;
        }
        Order o = new Order();
        o.uid = x.uid; o.money = money; o.stime = now;
        o.bean = m("uid", Integer.parseInt(x.uid), "code", code, "nowstatus", "已下单", "freightPrice", 0.0, "goodsType", "",
                "goodDescribe", old, "goodsName", "", "consigneeName", name, "consigneePhone", tel, "phone2", x.phone, "city", addr,
                "pickupAddress", x.address, "kfremark", "", "wlid", wlid, "wlcode", "", "wltel", "", "tmsid", tmsid,
                "logisticsName", wl, "oldcode", old, "mData", 0, "collectionPrice", price, "createTime", now,
                "logimgcount", "0", "num", g(a, "num"), "uidtype", "", "name", wl);
        o.flow.add(m("code", code, "id", String.valueOf(++seq), "status", "已下单", "remark", "订单已提交，等待揽收", "createTime", now));
        if (co != null)
            o.tms.add(m("F_日期", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d), "F_内容", wl + "已揽收", "F_类型", "揽收", "wyid", tmsid));
        orders.add(o);
        msg(x, "订单", "订单提交成功", "订单" + code + "已提交，收货人" + name, code);
        return res("ok");
    }

    private Object query(Member x, Map<String, String> a) {
        List<Object> r = new ArrayList<>();
        if (x == null) return r;
        String st = g(a, "startTime"), en = g(a, "endTime"), lc = g(a, "logCode");
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            String day = o.stime.substring(0, 10);
            if (!o.uid.equals(x.uid) || !st.isEmpty() && day.compareTo(st) < 0 || !en.isEmpty() && day.compareTo(en) > 0) continue;
            if (!has(o, "logisticsName", g(a, "logisticsName")) || !has(o, "consigneeName", g(a, "conName"))
                    || !has(o, "consigneePhone", g(a, "conTel")) || !has(o, "city", g(a, "city"))) continue;
            if (!lc.isEmpty() && !lc.equals(o.bean.get("code")) && !lc.equals(o.bean.get("oldcode"))) continue;
            r.add(o.bean);
        }
        return page(r, num(g(a, "start"), 1) - 1, num(g(a, "end"), 10));
    }

    private static boolean has(Order o, String field, String part) {
        return part.isEmpty() || ((String) o.bean.get(field)).contains(part);
    }

    // ---------------------------------------------------------------- .ashx services

    private Object appLogin(String uid, String base) {
        Member x = byUid(uid);
        if (x == null) return list();
        List<String> vips = vipsOf(x.uid);
        return list(m("bond_bal", money(x.bond), "prepayment_bal", money(x.prepay), "cash_bal", money(x.cash), "freeze_bal", money(x.freeze),
                "membervaules", x.memberNo == null ? "" : x.memberNo, "memberstatus", x.memberNo == null ? "0" : "1",
                "bindcardvalues", String.valueOf(5 - x.cards.size()), "bindcardstatus", x.cards.isEmpty() ? "0" : "1",
                "issetpwd", x.payPwd == null ? "0" : "1", "adverturl", base + "/html/advert.html", "advert", sv("advert"),
                "bindvipvalues", vips.isEmpty() ? "" : vips.get(0), "bindvip", vips.isEmpty() ? "0" : "1", "advertid", "1"));
    }

    private Object orderList(String uid, int start, int end) {
        List<Object> r = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (!o.uid.equals(uid)) continue;
            Map<String, Object> b = o.bean;
            r.add(m("rownumber", String.valueOf(r.size() + 1), "code", b.get("code"), "goodsname", b.get("goodsName"), "money", o.money,
                    "arriveflag", "0", "lockflag", "0", "city", b.get("city"), "logisticsName", b.get("logisticsName"),
                    "oldcode", b.get("oldcode"), "collectionPrice", o.money, "consigneeName", b.get("consigneeName"),
                    "stime", o.stime, "num", b.get("num"), "consigneePhone", b.get("consigneePhone")));
        }
        return page(r, start, end);
    }

    private Object tmsLogin(String vip, String cardid) {
        Map<String, String> c = find("cards", "vip", vip);
        if (c == null) return m("state", "F", "msg", "会员卡不存在", "data", list());
        Member x = byUid(vipLink.get(vip));
        if (x != null)
            return x.pwd.equals(cardid) ? m("state", "Y", "msg", "登录成功", "data", list(loginRec(x)))
                    : m("state", "E", "msg", "该会员卡已注册", "data", list());
        return m("state", "N", "msg", "会员卡未注册", "data",
                list(m("vip", vip, "cardname", c.get("cardname"), "cardnum", c.get("cardnum"), "tel", c.get("tel"))));
    }

    private Reply vipInfo(String vip) {
        Map<String, String> c = find("cards", "vip", vip);
        if (c == null) return text("null");
        return json(m("Name", c.get("cardname"), "Tel", c.get("tel"), "Tel2", "", "Bank", c.get("cardnum"), "BankNum", "", "VIP", vip));
    }

    private String bindVip(String vip, String uid) {
        if (find("cards", "vip", vip) == null) throw fail("会员卡不存在");
        if (vipLink.containsKey(vip)) throw fail("该会员卡已被绑定");
        if (byUid(uid) == null) throw fail("用户不存在");
        vipLink.put(vip, uid.trim());
        vipTime.put(vip, now());
        return "0000:绑定成功";
    }

    private Object regVip(Map<String, String> p) {
        String vip = g(p, "vip"), tel = g(p, "tel"), cardid = g(p, "cardid");
        Map<String, String> c = find("cards", "vip", vip);
        if (c == null) throw fail("会员卡不存在");
        if (vipLink.containsKey(vip)) throw fail("该会员卡已注册");
        checkCode(tel, g(p, "vcode"));
        if (!cardid.equalsIgnoreCase(c.get("cardid"))) throw fail("身份证号不正确");
        if (byPhone(tel) != null) throw fail("该手机号已注册");
        Member x = byUid(addMember(tel, cardid.substring(cardid.length() - 6)));
        x.name = c.get("cardname");
        bindVip(vip, x.uid);
        return m("state", "Y", "msg", "", "data", list(loginRec(x)));
    }

    private String rbCommon(Map<String, String> p) {
        Member x = byUid(g(p, "uid"));
        if (x == null) throw fail("用户不存在");
        String tel = g(p, "tel");
        if (g(p, "state").equals("040")) {
            checkCode(tel, g(p, "vcode"));
            return "0000:实名认证成功:" + rn(x, g(p, "name"), g(p, "cardnum"), tel);
        }
        if (g(p, "state").equals("090")) {
            if (x.memberNo == null) throw fail("请先实名认证");
            checkCode(tel, g(p, "vcode"));
            bind(x, g(p, "banknum"), tel, "借记卡");
            return "0000:绑定成功";
        }
        throw fail("参数错误");
    }

    private Reply rongBao(String state, Map<String, String> p) {
        Member x = byNo(g(p, "member_no"));
        switch (state) {
            case "Pmember_QueryPersonAccount": {
                Member y = byPhone(g(p, "cust_mem_id"));
                if (y == null || y.memberNo == null)
                    return json(m("result_code", "0001", "result_msg", "未实名认证", "cust_mem_id", g(p, "cust_mem_id")));
                return json(m("isbindcard", y.cards.isEmpty() ? "0" : "1", "result_code", "0000", "result_msg", "查询成功",
                        "cust_mem_id", y.phone, "member_ip", "", "member_no", y.memberNo, "cert_type", "0", "cert_no", y.certNo,
                        "person_name", y.personName, "mobile", y.mobile, "email", "", "xy_level", "", "xy_level_name", "",
                        "remark", "", "status", "1", "create_date_time", y.rnTime, "charset", "UTF-8",
                        "issetpwd", y.payPwd == null ? "0" : "1", "bond_bal", money(y.bond), "cash_bal", money(y.cash),
                        "freeze_bal", money(y.freeze)));
            }
            case "GetPhoneVCode":
                if (!g(p, "Mobile").matches("1\\d{10}")) throw fail("手机号不正确");
                sendCode(g(p, "Mobile"));
                return text("0000:短信发送成功");
            case "Pmember_BindCard_List":
                return json(x == null ? list() : x.cards);
            case "Pmember_BindCard":
                if (x == null) throw fail("请先实名认证");
                checkCode(g(p, "mobile"), g(p, "phone_vcode"));
                bind(x, g(p, "card_no"), g(p, "mobile"), "信用卡");
                return text("0000:绑定成功");
            case "Pmember_CheckIsSetPWD":
                return text(x != null && x.payPwd != null ? "True" : "False");
            case "Pmember_BindCard_Portal": {
                Map<String, Object> c = card(x, g(p, "bind_id"));
                String bt = g(p, "business_type");
                BigDecimal fee;
                try {
                    fee = amount(g(p, "total_fee"));
                } catch (Fail f) {
                    fee = null;
                }
                if (c == null || fee == null || !bt.equals("3") && !bt.equals("4")) return text("[]");
                String no = "MO" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++seq);
                Map<String, String> pay = new HashMap<>();
                pay.put("member_no", x.memberNo); pay.put("bind_id", g(p, "bind_id")); pay.put("business_type", bt);
                pay.put("total_fee", money(fee)); pay.put("phone", (String) c.get("phone_no"));
                pending.put(no, pay);
                sendCode((String) c.get("phone_no"));
                return json(m("result_code", "0000", "result_msg", "验证码已发送", "member_no", x.memberNo, "merchant_order_no", no,
                        "total_fee", money(fee), "bind_id", g(p, "bind_id"), "business_type", bt, "bank_name", c.get("bank_name")));
            }
            case "Pmember_BindCard_Portal_comfirm": {
                Map<String, String> pay = pending.get(g(p, "merchant_order_no"));
                if (pay == null || x == null || !x.memberNo.equals(pay.get("member_no"))) throw fail("订单不存在");
                checkCode(pay.get("phone"), g(p, "phone_vcode"));
                pending.remove(g(p, "merchant_order_no"));
                BigDecimal fee = new BigDecimal(pay.get("total_fee"));
                if (pay.get("business_type").equals("3")) {
                    x.cash = x.cash.add(fee);
                    row(x, fee, "1", "充值", x.cash);
                } else {
                    x.prepay = x.prepay.add(fee);
                    row(x, fee, "1", "预付款支付", x.prepay);
                }
                return text("0000:支付成功");
            }
            case "Pmember_QryBalance":
                return text(x == null ? "0001:操作失败" : "0000:" + money(x.cash) + ":" + money(x.freeze));
            case "Pmember_SetPWD":
                if (x == null) throw fail("会员不存在");
                if (g(p, "password").isEmpty()) throw fail("密码不能为空");
                x.payPwd = g(p, "password");
                return text("0000:设置成功");
            case "Pmember_ResetPWD":
                if (x == null) throw fail("会员不存在");
                checkCode(x.mobile, g(p, "phone_vcode"));
                if (g(p, "password").isEmpty()) throw fail("密码不能为空");
                x.payPwd = g(p, "password");
                return text("0000:修改成功");
            case "Pmember_Withdraw": {
                if (x == null) throw fail("会员不存在");
                if (x.payPwd == null) throw new Fail("0003", "未设置支付密码");
                if (!x.payPwd.equals(g(p, "password"))) throw new Fail("0002", "支付密码错误");
                BigDecimal fee = amount(g(p, "total_fee"));
                if (x.cash.compareTo(fee) < 0) throw fail("余额不足");
                x.cash = x.cash.subtract(fee);
                row(x, fee, "2", "提现", x.cash);
                return text("0000:提现成功");
            }
            case "Pmember_Transfer": {
                if (x == null) throw fail("会员不存在");
                Member y = byPhone(g(p, "to_mobile"));
                if (y == null || y == x) throw new Fail("0004", "收款人不存在");
                if (x.payPwd == null || !x.payPwd.equals(g(p, "password"))) throw new Fail("0002", "支付密码错误");
                BigDecimal fee = amount(g(p, "total_fee"));
                if (x.cash.compareTo(fee) < 0) throw fail("余额不足");
                x.cash = x.cash.subtract(fee);
                y.cash = y.cash.add(fee);
                row(x, fee, "2", "转账给" + y.phone, x.cash);
                row(y, fee, "1", "收到" + x.phone + "转账", y.cash);
                return text("0000:转账成功");
            }
            case "Pmember_UnBindCard": {
                Map<String, Object> c = card(x, g(p, "bind_id"));
                if (c == null) throw fail("银行卡不存在");
                x.cards.remove(c);
                return text("0000:解绑成功");
            }
            default:
                throw fail("参数错误");
        }
    }

    private Object tmsFlow(String state, String wlid, String wyid) {
        if (state.equals("Get_wlzt_list") && !wyid.isEmpty())
            for (Order o : orders) if (wyid.equals(o.bean.get("tmsid")) && wlid.equals(o.bean.get("wlid"))) return o.tms;
        return list();
    }

    private Reply gateway(String sdst, String smsg) {
        boolean ok = sdst.matches("\\d{11}") && smsg != null;
        if (ok) sms(sdst, smsg);
        String x = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<CSubmitState xmlns=\"http://tempuri.org/\">\r\n  <State>"
                + (ok ? "0" : "-1") + "</State>\r\n  <MsgID>" + (ok ? ++seq : 0) + "</MsgID>\r\n  <MsgState>"
                + (ok ? "提交成功" : "号码不正确") + "</MsgState>\r\n  <Reserve>0</Reserve>\r\n</CSubmitState>";
        return new Reply(200, "text/xml", x.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- pages

    private Reply orderPage() {
        StringBuilder opts = new StringBuilder();
        for (Map<String, String> c : seedList("companies")) opts.append("<option value=\"").append(esc(c.get("name"))).append("\">");
        String f = "<p>用户：<span id=\"uid\"></span></p><form onsubmit=\"return false\">"
                + "<p>收货人 <input id=\"name\"></p><p>电话 <input id=\"tel\" type=\"tel\"></p>"
                + "<p>代收款 <input id=\"money\" type=\"number\"></p><p>地址 <input id=\"addr\"></p>"
                + "<p>物流公司 <input id=\"wlname\" list=\"wl\"><datalist id=\"wl\">" + opts + "</datalist></p>"
                + "<p>件数 <input id=\"num\" value=\"1\"></p>"
                + "<button id=\"commit\" type=\"button\" onclick=\"commit()\">提交订单</button></form>"
                + "<script>function setUid(u){document.getElementById('uid').textContent=u;}"
                + "function v(i){return document.getElementById(i).value;}"
                + "function commit(){fh.onCommit(v('name'),v('tel'),v('money'),v('addr'),v('wlname'),v('num'));}"
                + "window.onload=function(){if(window.fh)fh.getUid();};</script>";
        return html("发货", f);
    }

    private Reply rulePage() {
        return html("规则", "<ol><li>充值金额至少3元，通过已绑定的银行卡支付，短信验证码确认。</li>"
                + "<li>提现与转账需要先设置支付密码，金额不能超过可用余额。</li>"
                + "<li>新会员红包每个只能领取一次，领取后计入余额。</li>"
                + "<li>最多可绑定5张银行卡。</li></ol>");
    }

    private Reply companyPage(String name) {
        Map<String, String> c = find("companies", "name", name);
        if (c == null) return html("物流公司", "<p>未找到物流公司：" + esc(name) + "</p>");
        return html(c.get("name"), "<p>代码：" + esc(c.get("wlid")) + "</p><p>" + esc(c.get("details")) + "</p>");
    }

    private Reply download() {
        StringBuilder s = new StringBuilder();
        while (s.length() < 4096)
            s.append("Stand-in update file ").append(sv("fileName")).append(", version ").append(sv("installVersion"))
                    .append(". Not a signed package.\n");
        return new Reply(200, "application/octet-stream", s.toString().getBytes(StandardCharsets.UTF_8));
    }
}
