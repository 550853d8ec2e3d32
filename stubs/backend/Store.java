/*
 * Stands in for: the remote outlet backend behind the *.example/outlet/... endpoints (agent
 * accounts, voucher and PPOB sales, deposits, balance, chat), which can't be had here. This is
 * its state and rules; Backend.java serves them over HTTPS on 127.0.0.1.
 */
package backend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the backend knows while it runs: agent accounts and PINs, the voucher and PPOB catalogue and
 * the bills (from the data file), voucher and PPOB transactions and their status, deposits, the
 * balance ledger, chat rooms with their messages and images, and each agent's chat inbox. Every
 * answer is built from what the request sent and this state.
 */
final class Store {

    static final int PAGE = 20;

    static final class Agent {
        String uxid, username, password, email, realname, phone, identity, pin;
        double balance;
    }

    /** A row that belongs to one agent. */
    static final class Owned {
        final Agent agent;
        final Map<String, Object> json;
        Owned(Agent agent, Map<String, Object> json) {
            this.agent = agent;
            this.json = json;
        }
    }

    /** What one request brings, and the session cookie the answer sets. */
    static final class Req {
        final Map<String, String> params;
        final Map<String, byte[]> files;
        final String cookie;
        String setCookie;
        Req(Map<String, String> params, Map<String, byte[]> files, String cookie) {
            this.params = params;
            this.files = files;
            this.cookie = cookie;
        }
        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
        int getInt(String key) {
            try { return Integer.parseInt(get(key)); } catch (NumberFormatException e) { return 0; }
        }
    }

    final Map<String, Agent> agents = new LinkedHashMap<>();
    final Map<String, Agent> sessions = new LinkedHashMap<>();
    /** The agent last logged in; requests without a known session cookie act for it. */
    Agent current;
    final List<Map<String, Object>> vcrs = new ArrayList<>();
    final List<Map<String, Object>> ppobs = new ArrayList<>();
    final List<String[]> bills = new ArrayList<>();
    final Map<String, String> cfg = new LinkedHashMap<>();
    final List<Owned> trxs = new ArrayList<>();
    final List<Owned> ppobTrxs = new ArrayList<>();
    final List<Owned> dpss = new ArrayList<>();
    final List<Owned> blcs = new ArrayList<>();
    final List<Owned> inboxs = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> rooms = new LinkedHashMap<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    int seq = 0;
    int contentId = 0;

    Store(File data) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                switch (f[0]) {
                    case "agent": {
                        Agent a = new Agent();
                        a.uxid = uxid("OTL");
                        a.username = f[1];
                        a.password = f[2];
                        a.email = f[3];
                        a.realname = f[4];
                        a.phone = f[5];
                        a.identity = f[6];
                        a.pin = f[7];
                        a.balance = 0;
                        agents.put(a.username, a);
                        double opening = Double.parseDouble(f[8]);
                        if (opening > 0) ledger(a, "Saldo awal", opening, 0, "OPEN", "");
                        break;
                    }
                    case "vcr": {
                        Map<String, Object> v = new LinkedHashMap<>();
                        v.put("vcr_uxid", f[1]);
                        v.put("vcr_type", f[2]);
                        v.put("vcr_srv_code", f[3]);
                        v.put("vcr_provider", f[4]);
                        v.put("vcr_provider_sub", f[5]);
                        v.put("vcr_operator", f[6]);
                        v.put("vcr_operator_sub", f[7]);
                        v.put("vcr_code", f[8]);
                        v.put("vcr_description", f[9]);
                        v.put("vcr_price", Double.parseDouble(f[10]));
                        v.put("vcr_sale_price", Double.parseDouble(f[11]));
                        v.put("vcr_status", "normal");
                        vcrs.add(v);
                        break;
                    }
                    case "ppob": {
                        Map<String, Object> p = new LinkedHashMap<>();
                        p.put("ppob_uxid", f[1]);
                        p.put("ppob_code", f[2]);
                        p.put("ppob_name", f[3]);
                        p.put("ppob_category", f[4]);
                        p.put("ppob_detail", f[5]);
                        p.put("ppob_available", "1");
                        p.put("ppob_priority", ppobs.size() + 1);
                        p.put("ppob_admin", Integer.parseInt(f[6]));
                        p.put("ppob_fee_srv", 0);
                        p.put("ppob_fee_app", 0);
                        p.put("ppob_fee_user", Integer.parseInt(f[7]));
                        p.put("ppob_format_check", "CEK." + f[2] + ".IDPEL");
                        p.put("ppob_format_payment", "BAYAR." + f[2] + ".IDPEL.PIN");
                        p.put("ppob_jabber_center", "");
                        ppobs.add(p);
                        break;
                    }
                    case "bill":
                        bills.add(new String[]{f[1], f[2], f[3], f[4], f[5]});
                        break;
                    case "cfg":
                        cfg.put(f[1], f[2]);
                        break;
                    case "chat": {
                        Map<String, Object> c = content(f[1], "admin@backend.example", f[2], encode(f[3]), "");
                        room(f[1]).add(c);
                        break;
                    }
                    default:
                        break;
                }
            }
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- request fields

    private static final byte[] KEY = "norritec-dfin-k1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "norritec-dfin-iv".getBytes(StandardCharsets.US_ASCII);

    /**
     * Reads a field the app sends encrypted (lowercase hex of AES-128/CBC/PKCS5Padding under the
     * app's fixed key and IV). The app sends the plain text when its encryption fails, so a value
     * that does not decrypt is taken as it is.
     */
    static String dec(String hex) {
        if (hex.isEmpty() || hex.length() % 32 != 0 || !hex.matches("[0-9a-f]+")) return hex;
        try {
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(c.doFinal(b), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return hex;
        }
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    String uxid(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    static void stamp(Map<String, Object> m, String prefix, int ts) {
        Date d = new Date(ts * 1000L);
        m.put(prefix + "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(d));
        m.put(prefix + "day", new SimpleDateFormat("dd", Locale.ROOT).format(d));
        m.put(prefix + "month", new SimpleDateFormat("MM", Locale.ROOT).format(d));
        m.put(prefix + "year", new SimpleDateFormat("yyyy", Locale.ROOT).format(d));
        m.put(prefix + "timestamp", ts);
    }

    static Map<String, Object> answer(String status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        if (!message.isEmpty()) m.put("message", message);
        return m;
    }

    static <T> List<T> page(List<T> all, int offset) {
        List<T> out = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < all.size() && out.size() < PAGE; i++) out.add(all.get(i));
        return out;
    }

    static boolean contains(Object haystack, String needle) {
        return String.valueOf(haystack).toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /** The agent's own rows, newest first. */
    static List<Map<String, Object>> mine(List<Owned> rows, Agent a) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) if (rows.get(i).agent == a) out.add(rows.get(i).json);
        return out;
    }

    static Owned find(List<Owned> rows, String key, String value) {
        for (Owned o : rows) if (value.equals(o.json.get(key))) return o;
        return null;
    }

    Agent agentFor(Req r) {
        Agent a = r.cookie == null ? null : sessions.get(r.cookie);
        return a != null ? a : current;
    }

    Map<String, Object> otlInfo(Agent a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("otl_uxid", a.uxid);
        m.put("otl_username", a.username);
        m.put("otl_email", a.email);
        m.put("otl_realname", a.realname);
        m.put("otl_phone", a.phone);
        m.put("otl_pin_enable", a.pin.isEmpty() ? "0" : "1");
        return m;
    }

    private Map<String, Object> signIn(Req r, Agent a, String message) {
        current = a;
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        r.setCookie = token;
        Map<String, Object> m = answer("success", message);
        m.put("otl_info", otlInfo(a));
        return m;
    }

    private static Map<String, Object> noInfo(String message) {
        Map<String, Object> m = answer("error", message);
        m.put("otl_info", "false");
        return m;
    }

    /** Adds a ledger row (type CR or DB) and moves the balance: credit raises it, debit lowers it. */
    Map<String, Object> ledger(Agent a, String detail, double credit, double debit, String refCode, String refUxid) {
        a.balance = a.balance + credit - debit;
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("blc_uxid", uxid("BLC"));
        b.put("blc_number", String.format(Locale.ROOT, "BLC%06d", ++seq));
        b.put("blc_account_type", "OTL");
        b.put("blc_account_uxid", a.uxid);
        b.put("blc_type", debit > 0 ? "DB" : "CR");
        b.put("blc_debit", debit);
        b.put("blc_credit", credit);
        b.put("blc_amount", credit > 0 ? credit : debit);
        b.put("blc_last_amount", a.balance);
        b.put("blc_reference_code", refCode);
        b.put("blc_reference_uxid", refUxid);
        b.put("blc_detail", detail);
        stamp(b, "blc_", now());
        blcs.add(new Owned(a, b));
        return b;
    }

    /** The PIN check of a sale: only agents that set a PIN must send it. */
    static boolean pinOk(Agent a, String pin) {
        return a.pin.isEmpty() || a.pin.equals(pin);
    }

    List<Map<String, Object>> room(String roomUxid) {
        List<Map<String, Object>> r = rooms.get(roomUxid);
        if (r == null) {
            r = new ArrayList<>();
            rooms.put(roomUxid, r);
        }
        return r;
    }

    Map<String, Object> content(String room, String from, String nickname, String text, String image) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("content_id", String.valueOf(++contentId));
        c.put("content_uxid", uxid("CNT"));
        c.put("content_room_uxid", room);
        c.put("content_from", from);
        c.put("content_nickname", nickname);
        c.put("content_text", text);
        c.put("content_image", image);
        c.put("content_link", "");
        c.put("content_timestamp", now());
        return c;
    }

    // ---------------------------------------------------------------- dispatch

    Map<String, Object> handle(String path, Req r) {
        switch (path) {
            case "acc/otl_login": return login(r);
            case "acc/otl_register": return register(r);
            case "acc/password_lost": return passwordLost(r);
            case "acc/otl_password_update": return passwordUpdate(r);
            case "acc/otl_pin_update": return pinUpdate(r);
            case "acc/otl_logout": return logout(r);
            case "vcr/vcr_provider_list":
            case "vcr/vcr_provider_search": return providers(r);
            case "vcr/vcr_list":
            case "vcr/vcr_search": return vcrList(r);
            case "trx/trx_pulsa": return trxBuy(r, "PULSA", false);
            case "trx/trx_pln": return trxBuy(r, "PLN", false);
            case "trx/trx_pulsa_jual": return trxBuy(r, "PULSA", true);
            case "trx/trx_pln_jual": return trxBuy(r, "PLN", true);
            case "trx/trx_check": return trxCheck(r);
            case "trx/trx_info": return trxInfo(r);
            case "trx/trx_list":
            case "trx/trx_search": return trxList(r);
            case "ppob/ppob_category_list":
            case "ppob/ppob_category_search": return ppobCategories(r);
            case "ppob/ppob_list":
            case "ppob/ppob_search": return ppobList(r);
            case "ppob/ppob_check": return ppobCheck(r);
            case "ppob/ppob_payment": return ppobPayment(r);
            case "ppob/ppob_trx_refresh": return ppobRefresh(r);
            case "ppob/trx_list":
            case "ppob/trx_search": return ppobTrxList(r);
            case "dps/dps_list": return dpsList(r);
            case "dps/dps_create": return dpsCreate(r);
            case "dps/dps_confirm": return dpsConfirm(r);
            case "blc/blc_list": return blcList(r);
            case "cfg/cfg_cs_get": return cfgGet("cfg_customer_service_");
            case "cfg/cfg_rekening_get": return cfgGet("cfg_rekening_");
            case "chat/chat_inbox_list": return inboxList(r);
            case "chat/chat_inbox_info": return inboxInfo(r);
            case "chat/chat_inbox_delete": return inboxDelete(r);
            case "chat/chat_content_load_first": return contentLoad(r, false);
            case "chat/chat_content_load_older": return contentLoad(r, true);
            case "chat/chat_content_delete": return contentDelete(r);
            case "chat/chat_add_text": return chatAdd(r, false, false);
            case "chat/chat_add_image": return chatAdd(r, false, true);
            case "chat/chat_trx_add_text": return chatAdd(r, true, false);
            case "chat/chat_trx_add_image": return chatAdd(r, true, true);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    Map<String, Object> login(Req r) {
        Agent a = agents.get(dec(r.get("username")));
        if (a == null || !a.password.equals(dec(r.get("password")))) {
            return noInfo("Username atau password salah");
        }
        return signIn(r, a, "Selamat datang " + a.realname);
    }

    Map<String, Object> register(Req r) {
        String username = dec(r.get("username"));
        String password = dec(r.get("password"));
        String email = dec(r.get("email"));
        String realname = dec(r.get("realname"));
        String phone = dec(r.get("phone"));
        if (username.isEmpty() || password.isEmpty() || email.isEmpty() || realname.isEmpty() || phone.isEmpty()) {
            return noInfo("Data pendaftaran belum lengkap");
        }
        if (agents.containsKey(username)) return noInfo("Username sudah dipakai");
        for (Agent o : agents.values()) {
            if (o.email.equalsIgnoreCase(email)) return noInfo("Email sudah terdaftar");
        }
        Agent a = new Agent();
        a.uxid = uxid("OTL");
        a.username = username;
        a.password = password;
        a.email = email;
        a.realname = realname;
        a.phone = phone;
        a.identity = dec(r.get("identity"));
        a.pin = "";
        agents.put(username, a);
        return signIn(r, a, "Pendaftaran berhasil");
    }

    Map<String, Object> passwordLost(Req r) {
        String email = dec(r.get("email"));
        for (Agent a : agents.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return answer("success", "Petunjuk reset password telah dikirim ke " + a.email);
            }
        }
        return answer("error", "Email tidak terdaftar");
    }

    Map<String, Object> passwordUpdate(Req r) {
        Agent a = agentFor(r);
        if (a == null) return noInfo("Silahkan login terlebih dahulu");
        String oldPassword = dec(r.get("password_old"));
        String newPassword = dec(r.get("password_new"));
        if (!a.password.equals(oldPassword)) return noInfo("Password lama salah");
        if (newPassword.isEmpty()) return noInfo("Password baru belum diisi");
        a.password = newPassword;
        Map<String, Object> m = answer("success", "Password berhasil diubah");
        m.put("otl_info", otlInfo(a));
        return m;
    }

    Map<String, Object> pinUpdate(Req r) {
        Agent a = agentFor(r);
        if (a == null) return noInfo("Silahkan login terlebih dahulu");
        if (!a.password.equals(dec(r.get("password")))) return noInfo("Password salah");
        String pin = dec(r.get("pin"));
        if (!pin.isEmpty() && !pin.matches("\\d{4,6}")) return noInfo("PIN harus 4 sampai 6 angka");
        a.pin = pin;
        Map<String, Object> m = answer("success", pin.isEmpty() ? "PIN transaksi dinonaktifkan" : "PIN transaksi berhasil diubah");
        m.put("otl_info", otlInfo(a));
        return m;
    }

    Map<String, Object> logout(Req r) {
        Agent a = agentFor(r);
        if (a == null) return answer("error", "Belum login");
        sessions.values().removeIf(x -> x == a);
        if (current == a) current = null;
        return answer("success", "Logout berhasil");
    }

    // ---------------------------------------------------------------- vouchers

    Map<String, Object> providers(Req r) {
        LinkedHashSet<String> all = new LinkedHashSet<>();
        String search = r.get("search");
        for (Map<String, Object> v : vcrs) {
            if (contains(v.get("vcr_provider"), search)) all.add((String) v.get("vcr_provider"));
        }
        Map<String, Object> m = answer("success", "");
        m.put("providers", page(new ArrayList<>(all), r.getInt("last_count")));
        return m;
    }

    Map<String, Object> vcrList(Req r) {
        String provider = r.get("provider");
        String search = r.get("search");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> v : vcrs) {
            if (!provider.isEmpty() && !provider.equals(v.get("vcr_provider"))) continue;
            if (!search.isEmpty() && !(contains(v.get("vcr_description"), search) || contains(v.get("vcr_operator"), search)
                    || contains(v.get("vcr_code"), search) || contains(v.get("vcr_provider"), search))) continue;
            all.add(v);
        }
        Map<String, Object> m = answer("success", "");
        m.put("vcrs", page(all, r.getInt("last_count")));
        return m;
    }

    Map<String, Object> vcrByUxid(String uxid) {
        for (Map<String, Object> v : vcrs) if (uxid.equals(v.get("vcr_uxid"))) return v;
        return null;
    }

    Map<String, Object> vcrByCode(String srvCode, String code) {
        for (Map<String, Object> v : vcrs) {
            if (srvCode.equals(v.get("vcr_srv_code")) && code.equals(v.get("vcr_code"))) return v;
        }
        return null;
    }

    /**
     * A voucher sale. The catalogue sale (jual=false) names the voucher by its encrypted uxid and
     * sells at its price; the sale from the agent's own list names it by encrypted service code and
     * code and carries the agent's sale price. The same voucher to the same number with the same
     * sequence number twice a day is refused as double_trx; the price is taken from the balance.
     */
    Map<String, Object> trxBuy(Req r, String type, boolean jual) {
        Agent a = agentFor(r);
        if (a == null) return answer("error", "Silahkan login terlebih dahulu");
        Map<String, Object> v = jual ? vcrByCode(dec(r.get("vcr_srv_code")), dec(r.get("vcr_code"))) : vcrByUxid(dec(r.get("vcr_uxid")));
        if (v == null || !type.equals(v.get("vcr_type"))) {
            Map<String, Object> m = answer("error", "Voucher tidak ditemukan");
            m.put("reference", "vcr_not_found");
            return m;
        }
        String phone = r.get("phone");
        String idcust = r.get("idcust");
        if (type.equals("PLN")) {
            if (idcust.isEmpty()) return answer("error", "ID pelanggan belum diisi");
            if (phone.isEmpty()) phone = "081200000000";
        } else if (phone.isEmpty()) {
            return answer("error", "Nomor HP belum diisi");
        }
        if (!pinOk(a, r.get("pin"))) return answer("error", "PIN transaksi salah");
        String no = r.get("no").isEmpty() ? "1" : r.get("no");
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        for (Owned o : trxs) {
            Map<String, Object> t = o.json;
            if (o.agent == a && v.get("vcr_code").equals(t.get("trx_vcr_code")) && phone.equals(t.get("trx_phone"))
                    && idcust.equals(t.get("trx_idcust")) && no.equals(t.get("trx_no")) && today.equals(t.get("trx_ymd"))
                    && !"GG".equals(t.get("trx_status_code"))) {
                Map<String, Object> m = answer("error", "Transaksi yang sama sudah ada hari ini. Naikkan nomor urut untuk mengulang.");
                m.put("reference", "double_trx");
                return m;
            }
        }
        double price = (Double) v.get("vcr_price");
        if (a.balance < price) return answer("error", "Saldo tidak mencukupi");
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("trx_uxid", uxid("TRX"));
        t.put("trx_type", type);
        t.put("trx_status_code", "DP");
        t.put("trx_status_info", "Dalam Proses");
        t.put("trx_complete_status", "0");
        t.put("trx_idcust", idcust);
        t.put("trx_phone", phone);
        t.put("trx_name", v.get("vcr_operator"));
        t.put("trx_detail", v.get("vcr_description"));
        t.put("trx_callback_sn", "");
        t.put("trx_vcr_code", v.get("vcr_code"));
        t.put("trx_price", price);
        t.put("trx_sale_price", jual ? parse(r.get("vcr_sale_price"), price) : price);
        t.put("trx_no", no);
        t.put("trx_ymd", today);
        t.put("trx_timestamp", now());
        trxs.add(new Owned(a, t));
        ledger(a, "Pembelian " + v.get("vcr_description") + " " + (type.equals("PLN") ? idcust : phone), 0, price, "TRX", (String) t.get("trx_uxid"));
        Map<String, Object> m = answer("success", "Transaksi sedang diproses");
        m.put("trx_info", t);
        m.put("reference", "");
        return m;
    }

    static double parse(String s, double otherwise) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return otherwise; }
    }

    /**
     * The status check moves a transaction in process to its end: a pulsa number of 10 to 13
     * digits starting with 08, or a PLN customer id of 11 or 12 digits, succeeds with a serial
     * number (for PLN "token/name/tariff/power/kWh"); anything else fails and the price goes back
     * to the balance.
     */
    Map<String, Object> trxCheck(Req r) {
        Owned o = find(trxs, "trx_uxid", r.get("trx_uxid"));
        if (o == null) return answer("error", "Transaksi tidak ditemukan");
        Map<String, Object> t = o.json;
        if ("0".equals(t.get("trx_complete_status"))) {
            boolean pln = "PLN".equals(t.get("trx_type"));
            String id = (String) (pln ? t.get("trx_idcust") : t.get("trx_phone"));
            boolean ok = pln ? id.matches("\\d{11,12}") : id.matches("08\\d{8,11}");
            t.put("trx_complete_status", "1");
            if (ok) {
                long n = Math.abs(((String) t.get("trx_uxid")).hashCode()) * 10007L;
                String sn = String.format(Locale.ROOT, "%020d", n);
                if (pln) {
                    sn = sn.replaceAll("(\\d{4})(?=\\d)", "$1-") + "/PELANGGAN " + id + "/R1/900VA/" + String.format(Locale.ROOT, "%.1f", (Double) t.get("trx_price") / 1450.0);
                }
                t.put("trx_status_code", "OK");
                t.put("trx_status_info", "Sukses");
                t.put("trx_callback_sn", sn);
            } else {
                t.put("trx_status_code", "GG");
                t.put("trx_status_info", "Gagal, nomor tujuan tidak valid");
                ledger(o.agent, "Pengembalian " + t.get("trx_detail") + " " + id, (Double) t.get("trx_price"), 0, "TRX", (String) t.get("trx_uxid"));
            }
        }
        Map<String, Object> m = answer("success", "Status transaksi: " + t.get("trx_status_info"));
        m.put("trx_info", t);
        return m;
    }

    Map<String, Object> trxInfo(Req r) {
        Owned o = find(trxs, "trx_uxid", r.get("trx_uxid"));
        if (o == null) return answer("error", "Transaksi tidak ditemukan");
        Map<String, Object> m = answer("success", "");
        m.put("trx_info", o.json);
        return m;
    }

    Map<String, Object> trxList(Req r) {
        Agent a = agentFor(r);
        List<Map<String, Object>> all = new ArrayList<>();
        String search = r.get("search");
        for (Map<String, Object> t : mine(trxs, a)) {
            if (search.isEmpty() || contains(t.get("trx_phone"), search) || contains(t.get("trx_idcust"), search)
                    || contains(t.get("trx_detail"), search) || contains(t.get("trx_callback_sn"), search)) all.add(t);
        }
        Map<String, Object> m = answer(a == null ? "error" : "success", a == null ? "Silahkan login terlebih dahulu" : "");
        m.put("trxs", page(all, r.getInt("last_count")));
        return m;
    }

    // ---------------------------------------------------------------- PPOB

    Map<String, Object> ppobCategories(Req r) {
        LinkedHashSet<String> all = new LinkedHashSet<>();
        for (Map<String, Object> p : ppobs) {
            if (contains(p.get("ppob_category"), r.get("search"))) all.add((String) p.get("ppob_category"));
        }
        Map<String, Object> m = answer("success", "");
        m.put("categorys", page(new ArrayList<>(all), r.getInt("last_count")));
        return m;
    }

    Map<String, Object> ppobList(Req r) {
        String category = r.get("category");
        String search = r.get("search");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> p : ppobs) {
            if (!category.isEmpty() && !category.equals(p.get("ppob_category"))) continue;
            if (!search.isEmpty() && !(contains(p.get("ppob_name"), search) || contains(p.get("ppob_code"), search))) continue;
            all.add(p);
        }
        Map<String, Object> m = answer("success", "");
        m.put("ppobs", page(all, r.getInt("last_count")));
        return m;
    }

    /** The bill inquiry: the bill of that product and customer id, waiting for payment. */
    Map<String, Object> ppobCheck(Req r) {
        Agent a = agentFor(r);
        if (a == null) return answer("error", "Silahkan login terlebih dahulu");
        Map<String, Object> p = null;
        for (Map<String, Object> x : ppobs) if (r.get("ppob_uxid").equals(x.get("ppob_uxid"))) p = x;
        if (p == null) return answer("error", "Produk tidak ditemukan");
        String idpel = r.get("ppob_idpel");
        String[] bill = null;
        for (String[] b : bills) if (b[0].equals(p.get("ppob_code")) && b[1].equals(idpel)) bill = b;
        if (bill == null) return answer("error", "ID pelanggan " + idpel + " tidak ditemukan");
        for (Owned o : ppobTrxs) {
            Map<String, Object> t = o.json;
            if (bill[1].equals(t.get("trx_idpel")) && bill[0].equals(t.get("trx_ppob_code")) && bill[3].equals(t.get("trx_periode"))
                    && !"MENUNGGU".equals(t.get("trx_bayar_status"))) {
                return answer("error", "Tagihan periode " + bill[3] + " sudah dibayar");
            }
        }
        int tagihan = Integer.parseInt(bill[4]);
        int admin = (Integer) p.get("ppob_admin");
        int fee = (Integer) p.get("ppob_fee_user");
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("trx_uxid", uxid("PTRX"));
        t.put("trx_ppob_uxid", p.get("ppob_uxid"));
        t.put("trx_ppob_code", p.get("ppob_code"));
        t.put("trx_ppob_name", p.get("ppob_name"));
        t.put("trx_idpel", idpel);
        t.put("trx_nmpel", bill[2]);
        t.put("trx_idtagihan", String.format(Locale.ROOT, "TG%08d", ++seq));
        t.put("trx_periode", bill[3]);
        t.put("trx_tagihan", tagihan);
        t.put("trx_admin", admin);
        t.put("trx_fee_srv", 0);
        t.put("trx_fee_app", 0);
        t.put("trx_fee_user", fee);
        t.put("trx_tagihan_saldo", tagihan + admin - fee);
        t.put("trx_biaya_tambahan", 0);
        t.put("trx_tagihan_total", tagihan + admin);
        t.put("trx_bayar_status", "MENUNGGU");
        t.put("trx_completed_status", "0");
        t.put("trx_refund_status", "0");
        t.put("trx_active", "1");
        t.put("trx_note", "");
        t.put("trx_account_type", "OTL");
        t.put("trx_account_uxid", a.uxid);
        t.put("trx_account_email", a.email);
        t.put("trx_check_timestamp", now());
        stamp(t, "trx_", now());
        ppobTrxs.add(new Owned(a, t));
        Map<String, Object> m = answer("success", "Tagihan ditemukan");
        m.put("ppob_trx_info", t);
        return m;
    }

    /** Pays a waiting bill from the balance (the bill less the agent's fee); it is then in process. */
    Map<String, Object> ppobPayment(Req r) {
        Owned o = find(ppobTrxs, "trx_uxid", r.get("trx_uxid"));
        if (o == null) return answer("error", "Tagihan tidak ditemukan");
        Map<String, Object> t = o.json;
        if (!"MENUNGGU".equals(t.get("trx_bayar_status"))) return answer("error", "Tagihan ini sudah dibayar");
        if (!pinOk(o.agent, r.get("pin"))) return answer("error", "PIN transaksi salah");
        int saldo = (Integer) t.get("trx_tagihan_saldo");
        if (o.agent.balance < saldo) return answer("error", "Saldo tidak mencukupi");
        ledger(o.agent, "Pembayaran " + t.get("trx_ppob_name") + " " + t.get("trx_idpel"), 0, saldo, "PPOB", (String) t.get("trx_uxid"));
        t.put("trx_bayar_status", "PROSES");
        Map<String, Object> m = answer("success", "Pembayaran sedang diproses");
        m.put("ppob_trx_info", t);
        return m;
    }

    /** A payment in process is settled on the next refresh. */
    Map<String, Object> ppobRefresh(Req r) {
        Owned o = find(ppobTrxs, "trx_uxid", r.get("trx_uxid"));
        if (o == null) return answer("error", "Tagihan tidak ditemukan");
        Map<String, Object> t = o.json;
        if ("PROSES".equals(t.get("trx_bayar_status"))) {
            t.put("trx_bayar_status", "SUKSES");
            t.put("trx_completed_status", "1");
            t.put("trx_note", String.format(Locale.ROOT, "REF%010d", ++seq));
        }
        t.put("trx_check_timestamp", now());
        Map<String, Object> m = answer("success", "Status pembayaran: " + t.get("trx_bayar_status"));
        m.put("ppob_trx_info", t);
        return m;
    }

    Map<String, Object> ppobTrxList(Req r) {
        Agent a = agentFor(r);
        String search = r.get("search");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> t : mine(ppobTrxs, a)) {
            if (search.isEmpty() || contains(t.get("trx_idpel"), search) || contains(t.get("trx_nmpel"), search)
                    || contains(t.get("trx_ppob_name"), search)) all.add(t);
        }
        Map<String, Object> m = answer(a == null ? "error" : "success", a == null ? "Silahkan login terlebih dahulu" : "");
        m.put("trxs", page(all, r.getInt("last_count")));
        return m;
    }

    // ---------------------------------------------------------------- deposits, balance, settings

    Map<String, Object> dpsList(Req r) {
        Agent a = agentFor(r);
        Map<String, Object> m = answer(a == null ? "error" : "success", a == null ? "Silahkan login terlebih dahulu" : "");
        m.put("dpss", page(mine(dpss, a), r.getInt("last_count")));
        return m;
    }

    Map<String, Object> dpsCreate(Req r) {
        Agent a = agentFor(r);
        if (a == null) return answer("error", "Silahkan login terlebih dahulu");
        int amount = r.getInt("amount");
        if (amount < 10000) return answer("error", "Minimal deposit Rp 10.000");
        Map<String, Object> d = new LinkedHashMap<>();
        int ts = now();
        d.put("dps_uxid", uxid("DPS"));
        d.put("dps_number", String.format(Locale.ROOT, "DPS%06d", ++seq));
        d.put("dps_amount", amount);
        d.put("dps_bank_name", "");
        d.put("dps_blc_uxid", "");
        d.put("dps_payment_status", "0");
        d.put("dps_expired_status", "0");
        d.put("dps_confirm_retry", 0);
        d.put("dps_confirm_timestamp", 0);
        d.put("dps_account_type", "OTL");
        d.put("dps_account_uxid", a.uxid);
        stamp(d, "dps_", ts);
        d.put("dps_hour", new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(ts * 1000L)));
        dpss.add(new Owned(a, d));
        Map<String, Object> m = answer("success", "Silahkan transfer " + amount + " ke salah satu rekening");
        m.put("dps_info", d);
        return m;
    }

    /** The agent reports the transfer; the replacement takes it as received and credits the balance. */
    Map<String, Object> dpsConfirm(Req r) {
        Owned o = find(dpss, "dps_uxid", dec(r.get("dps_uxid")));
        if (o == null) return answer("error", "Deposit tidak ditemukan");
        Map<String, Object> d = o.json;
        d.put("dps_confirm_retry", (Integer) d.get("dps_confirm_retry") + 1);
        d.put("dps_confirm_timestamp", now());
        if (!"0".equals(d.get("dps_payment_status"))) return answer("error", "Deposit ini sudah dikonfirmasi");
        Map<String, Object> b = ledger(o.agent, "Deposit " + d.get("dps_number"), (Integer) d.get("dps_amount"), 0, "DPS", (String) d.get("dps_uxid"));
        d.put("dps_payment_status", "1");
        d.put("dps_blc_uxid", b.get("blc_uxid"));
        Map<String, Object> m = answer("success", "Deposit berhasil dikonfirmasi, saldo telah ditambahkan");
        m.put("dps_info", d);
        return m;
    }

    Map<String, Object> blcList(Req r) {
        Agent a = agentFor(r);
        Map<String, Object> m = answer(a == null ? "error" : "success", a == null ? "Silahkan login terlebih dahulu" : "");
        m.put("blcs", page(mine(blcs, a), r.getInt("last_count")));
        m.put("last_amount", a == null ? 0 : a.balance);
        return m;
    }

    Map<String, Object> cfgGet(String prefix) {
        Map<String, Object> m = answer("success", "");
        for (Map.Entry<String, String> e : cfg.entrySet()) {
            if (e.getKey().startsWith(prefix)) m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    // ---------------------------------------------------------------- chat

    Map<String, Object> inboxList(Req r) {
        Agent a = agentFor(r);
        List<Map<String, Object>> all = mine(inboxs, a);
        all.sort((x, y) -> Integer.compare((Integer) y.get("inbox_timestamp"), (Integer) x.get("inbox_timestamp")));
        Map<String, Object> m = answer(a == null ? "error" : "success", a == null ? "Silahkan login terlebih dahulu" : "");
        m.put("inboxs", page(all, r.getInt("last_count")));
        return m;
    }

    Map<String, Object> inboxInfo(Req r) {
        Owned o = find(inboxs, "inbox_uxid", r.get("inbox_uxid"));
        Map<String, Object> m = answer("success", "");
        m.put("inbox_info", o == null ? "false" : o.json);
        return m;
    }

    Map<String, Object> inboxDelete(Req r) {
        Owned o = find(inboxs, "inbox_uxid", r.get("inbox_uxid"));
        if (o == null) return answer("error", "Inbox tidak ditemukan");
        inboxs.remove(o);
        return answer("success", "Inbox telah dihapus");
    }

    /** The newest page of a room, or the page before last_id; newest first either way. */
    Map<String, Object> contentLoad(Req r, boolean older) {
        List<Map<String, Object>> room = room(r.get("content_room_uxid"));
        int lastId = older ? r.getInt("last_id") : Integer.MAX_VALUE;
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = room.size() - 1; i >= 0 && out.size() < PAGE; i--) {
            if (Integer.parseInt((String) room.get(i).get("content_id")) < lastId) out.add(room.get(i));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("contents", out);
        return m;
    }

    Map<String, Object> contentDelete(Req r) {
        Agent a = agentFor(r);
        String uxid = r.get("content_uxid");
        for (List<Map<String, Object>> room : rooms.values()) {
            for (Map<String, Object> c : room) {
                if (uxid.equals(c.get("content_uxid"))) {
                    if (a == null || !a.email.equals(c.get("content_from"))) return answer("error", "Pesan ini tidak dapat dihapus");
                    room.remove(c);
                    return answer("success", "Pesan telah dihapus");
                }
            }
        }
        return answer("error", "Pesan tidak ditemukan");
    }

    /**
     * A message of the agent into a room: text (URL-encoded by the app, kept as sent) or an image
     * upload. The agent's inbox keeps one row per room with the last message; a transaction chat's
     * room is the transaction's uxid.
     */
    Map<String, Object> chatAdd(Req r, boolean trx, boolean image) {
        Agent a = agentFor(r);
        if (a == null) return answer("error", "Silahkan login terlebih dahulu");
        String roomUxid = r.get("room_uxid");
        if (roomUxid.isEmpty()) return answer("error", "Ruang chat tidak ditemukan");
        String text = "";
        String imageName = "";
        if (image) {
            byte[] bytes = r.files.get("image");
            if (bytes == null || bytes.length == 0) return answer("error", "Gambar tidak terkirim");
            imageName = uxid("IMG").toLowerCase(Locale.ROOT) + ".jpg";
            images.put(imageName, bytes);
        } else {
            text = r.get("text");
            if (text.isEmpty()) return answer("error", "Pesan kosong");
        }
        Map<String, Object> c = content(roomUxid, a.email, a.realname, text, imageName);
        room(roomUxid).add(c);

        Owned inbox = null;
        for (Owned o : inboxs) if (o.agent == a && roomUxid.equals(o.json.get("inbox_room_uxid"))) inbox = o;
        if (inbox == null) {
            Map<String, Object> i = new LinkedHashMap<>();
            i.put("inbox_id", String.valueOf(++seq));
            i.put("inbox_uxid", uxid("INB"));
            i.put("inbox_room_uxid", roomUxid);
            i.put("inbox_ref_code", trx ? "TRX" : "CHAT");
            i.put("inbox_ref_uxid", trx ? roomUxid : "");
            i.put("inbox_to", trx ? "ADMIN" : r.get("to"));
            String title = "Customer Service";
            if (trx) {
                Owned t = find(trxs, "trx_uxid", roomUxid);
                title = t == null ? "Transaksi" : "Transaksi " + t.json.get("trx_detail");
            }
            i.put("inbox_title", title);
            inbox = new Owned(a, i);
            inboxs.add(inbox);
        }
        inbox.json.put("inbox_text", image ? encode("[Gambar]") : text);
        inbox.json.put("inbox_read", "1");
        inbox.json.put("inbox_timestamp", c.get("content_timestamp"));

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "success");
        m.put("content_info", c);
        return m;
    }
}
