/*
 * Stand-in for the photo repair service that the app talks to through Connector; the vendor's
 * service can't be had here. It listens on 127.0.0.1, keeps its state in memory and computes each
 * reply from what it was sent. It answers only the commands the app sends, with the fields the
 * app reads. The repair itself is not rebuilt: a session's upload is "processed" by taking the
 * JPEG images found in each damaged file's bytes as that file's group. The switches marked
 * "for tests" are the stand-in's own, set only by a test or the launcher.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairService {
    // ResponseState, SessionState, ResponseTypeSessionActions, FileType and CheckoutState numbers
    static final int OK = 0, NOK = 1, ERROR = 2;
    public static final int INIT = 0, LOAD = 1, FINISHED = 3, EMPTY = 4, INVALIDPATTERN = 10, WAIT = 11;
    static final int EDIT = 1, CLONE = 2, VIEW = 4, DELETE = 8, PURCHASE = 32;
    static final int PATTERN = 0;
    public static final int NONE = 0, CART = 1, BOUGHT = 2;
    /** Credits each product of the store gives, smallest first; the first is the default item. */
    static final String[] PRODUCTS = {"credits_10", "credits_50"};
    static final int[] PRODUCT_CREDITS = {10, 50};

    public static class Client {
        public int type = 1;
        public int credits;
        String email;
        String hostId;
    }

    public static class FileEntry {
        public String gd = UUID.randomUUID().toString(), cd, nm;
        int tp;
        long ct;
        public byte[] received;
    }

    public static class Image {
        public int id, width, height, checkout = NONE;
        public byte[] jpeg;
    }

    public static class Session {
        public final String gd = UUID.randomUUID().toString();
        final String cid;
        final String created = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
        public int state = EMPTY;
        public int downloads;
        public final List<FileEntry> files = new ArrayList<>();
        public final List<List<Image>> groups = new ArrayList<>();

        Session(String cid) {
            this.cid = cid;
        }

        int actions() {
            switch (state) {
                case EMPTY: case INIT: return EDIT | DELETE;
                case FINISHED: return VIEW | CLONE | DELETE;
                case INVALIDPATTERN: return CLONE | DELETE;
                case WAIT: return PURCHASE | DELETE;
                default: return 0;
            }
        }

        int progress() {
            if (state != LOAD) return -2;
            long all = 0, in = 0;
            for (FileEntry f : files) {
                all += f.ct;
                if (f.received != null) in += f.received.length;
            }
            return all == 0 ? 0 : (int) (in * 10000 / all);
        }

        JSONObject entry() throws Exception {
            int n = files.size() - (pattern() != null ? 1 : 0);
            return new JSONObject().put("gd", gd).put("st", state).put("pr", progress()).put("or", downloads)
                    .put("ac", actions()).put("nf", created + " - " + n + " file(s)");
        }

        FileEntry pattern() {
            for (FileEntry f : files) if (f.tp == PATTERN) return f;
            return null;
        }

        /** Files can be added and removed until the upload starts. */
        boolean editable() {
            return state == EMPTY || state == INIT;
        }

        void filesChanged() {
            state = files.isEmpty() ? EMPTY : INIT;
        }

        boolean canStart() {
            return editable() && pattern() != null && files.size() > 1;
        }

        public List<Image> images() {
            List<Image> all = new ArrayList<>();
            for (List<Image> g : groups) all.addAll(g);
            return all;
        }
    }

    private static final Pattern THUMBNAIL = Pattern.compile("/VGRS/thumbs/([^/]+)/_(\\d{6})\\.jpg");
    private static final Pattern API = Pattern.compile("/VGRS/(?:\\(S\\(([^)]+)\\)\\)/)?Api\\.ashx|/api");

    private HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Every MOB_STORE_CLIENT_LOG message as "type: msg". */
    public final List<String> logs = new ArrayList<>();
    /** Every command received, in order. */
    public final List<String> commands = new ArrayList<>();
    private final Set<String> creditedTokens = new HashSet<>();

    // for tests
    public boolean maintenance = false;
    public String lowestVersion = "A1.7.0";
    public int trialLimit = 1;
    /** Commands answered with a server ERROR. */
    public final Set<String> failing = new HashSet<>();

    /** Starts listening on 127.0.0.1 at a free port; returns the base address the app is pointed at. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** For tests: a client with a bought account. */
    public synchronized String addClient(int credits, String email) {
        String cid = newClientId();
        Client c = clients.get(cid);
        c.type = 0;
        c.credits = credits;
        c.email = email;
        return cid;
    }

    /** For tests: the client is merged into the host client. */
    public synchronized void merge(String cid, String hostCid) {
        clients.get(cid).hostId = hostCid;
    }

    public synchronized Client client(String cid) {
        return clients.get(cid);
    }

    public synchronized Session session(String guid) {
        return sessions.get(guid);
    }

    private String newClientId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 14; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        clients.put(id.toString(), new Client());
        return id.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Matcher thumb = THUMBNAIL.matcher(path);
            if (thumb.matches()) {
                reply = thumbnail(thumb.group(1), Integer.parseInt(thumb.group(2)));
                if (reply == null) {
                    reply = new byte[0];
                    code = 404;
                }
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            } else {
                Matcher api = API.matcher(path);
                JSONObject response;
                if (!api.matches()) {
                    response = state(ERROR);
                } else {
                    JSONObject request;
                    byte[] content = null;
                    if ("application/octet-stream".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                        request = new JSONObject();
                        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                            String[] kv = pair.split("=", 2);
                            request.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
                        }
                        content = body;
                    } else {
                        request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    }
                    response = answer(request, content);
                    response.put("si", api.group(1) != null ? api.group(1) : Long.toHexString(random.nextLong()));
                }
                reply = response.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
        } catch (Exception e) {
            reply = ("{\"st\":" + ERROR + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static JSONObject state(int st) throws Exception {
        return new JSONObject().put("st", st);
    }

    public synchronized JSONObject answer(JSONObject q, byte[] content) throws Exception {
        String cmd = q.getString("cmd");
        commands.add(cmd);
        if (failing.contains(cmd)) return state(ERROR);
        Client client = clients.get(q.optString("cid"));
        Session session = sessions.get(q.optString("guid"));
        switch (cmd) {
            case "VGRS_GETSTATE":
                return state(maintenance ? NOK : OK);
            case "MOB_CHECK_VERSION":
                return state(compareVersions(q.getString("version"), lowestVersion) >= 0 ? OK : NOK);
            case "MOB_GET_FREE_TRIAL":
                return state(OK).put("cid", newClientId());
            case "MOB_CHECK_CLIENT_ID":
                if (client == null) return state(NOK);
                return state(OK).put("type", client.type).put("credits", client.credits)
                        .putOpt("email", client.email).putOpt("hostid", client.hostId);
            case "MOB_STORE_CLIENT_LOG":
                logs.add(q.getString("type") + ": " + q.getString("msg"));
                return state(OK);
            case "MOB_NEWSESSION": {
                if (client == null) return state(NOK);
                Session created = new Session(q.getString("cid"));
                sessions.put(created.gd, created);
                return state(OK).put("guid", created.gd);
            }
            case "MOB_GETSESSIONS":
                return client == null ? state(NOK) : state(OK).put("sessions", sessionDiffs(q.getString("cid"), q.getJSONArray("sessions")));
            case "MOB_CLONESESSION": {
                if (session == null) return state(NOK);
                Session clone = new Session(session.cid);
                for (FileEntry f : session.files) {
                    FileEntry copy = new FileEntry();
                    copy.cd = f.cd;
                    copy.nm = f.nm;
                    copy.tp = f.tp;
                    copy.ct = f.ct;
                    clone.files.add(copy);
                }
                clone.filesChanged();
                sessions.put(clone.gd, clone);
                return state(OK).put("guid", clone.gd);
            }
            case "MOB_DELETESESSION":
                return state(sessions.remove(q.optString("guid")) != null ? OK : NOK);
            case "MOB_GETCHECKOUTDEFAULT":
                return state(OK).put("playstore", PRODUCTS[0]);
            case "IPN_PLAYSTORE":
                return creditPurchase(q.getString("data"));
            case "MOB_GETNEXTFILE":
                return client == null ? state(NOK) : nextFile(q.getString("cid"));
        }
        if (session == null) return state(NOK);
        switch (cmd) {
            case "MOB_GETFILES":
                return state(OK).put("files", fileEntries(session.files));
            case "MOB_ADDFILES":
                return addFiles(session, q.getJSONArray("files"));
            case "MOB_REMOVEFILE": {
                FileEntry entry = fileEntry(session, q.getString("fg"));
                if (entry == null || !session.editable()) return state(NOK);
                session.files.remove(entry);
                session.filesChanged();
                return state(OK);
            }
            case "MOB_GETSESSIONCANSTART":
                return state(session.canStart() ? OK : NOK);
            case "MOB_STARTUPLOAD": {
                if (!session.canStart()) return state(NOK);
                Client owner = clients.get(session.cid);
                if (owner.type == 1 && startedSessions(session.cid) >= trialLimit)
                    return state(NOK).put("trial", trialLimit);
                session.state = LOAD;
                return state(OK);
            }
            case "MOB_UPLOADFILE": {
                FileEntry entry = fileEntry(session, q.getString("fg"));
                if (entry == null || session.state != LOAD || content == null) return state(NOK);
                entry.received = content;
                boolean all = true;
                for (FileEntry f : session.files) all &= f.received != null;
                if (all) process(session);
                return state(OK);
            }
            case "MOB_GETGROUPCOUNT":
                return state(OK).put("count", session.groups.size());
            case "MOB_GETGROUPINFO": {
                int group = q.getInt("group");
                if (group < 0 || group >= session.groups.size()) return state(NOK);
                JSONArray images = new JSONArray();
                for (Image image : session.groups.get(group)) {
                    images.put(new JSONObject().put("id", image.id).put("wd", image.width).put("ht", image.height)
                            .put("wth", image.width).put("hth", image.height).put("md", 0).put("cp", 100).put("ch", image.checkout));
                }
                return state(OK).put("images", images);
            }
            case "MOB_TOGGLECHECKOUT": {
                int index = q.getInt("i");
                List<Image> images = session.images();
                if (index < 0 || index >= images.size()) return state(NOK);
                Image image = images.get(index);
                if (image.checkout != BOUGHT) image.checkout = image.checkout == CART ? NONE : CART;
                return state(OK).put("checkout", image.checkout);
            }
            case "MOB_GETCHECKOUT": {
                int available = clients.get(session.cid).credits;
                int needed = cart(session).size();
                return state(OK).put("available", available).put("needed", needed).put("images", needed)
                        .put("playstore", needed <= available ? "" : productFor(needed - available));
            }
            case "MOB_DOCHECKOUT": {
                Client owner = clients.get(session.cid);
                List<Image> cart = cart(session);
                if (cart.isEmpty() || cart.size() > owner.credits) return state(NOK);
                owner.credits -= cart.size();
                for (Image image : cart) image.checkout = BOUGHT;
                session.downloads++;
                return state(OK);
            }
        }
        return state(ERROR);
    }

    /** The next file of this client's started sessions whose bytes are missing, or NOK. */
    private JSONObject nextFile(String cid) throws Exception {
        for (Session s : sessions.values()) {
            if (!s.cid.equals(cid) || s.state != LOAD) continue;
            for (FileEntry f : s.files) {
                if (f.received == null) return state(OK).put("guid", s.gd).put("fg", f.gd).put("cd", f.cd);
            }
        }
        return state(NOK);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private JSONArray sessionDiffs(String cid, JSONArray copy) throws Exception {
        Map<String, JSONObject> known = new LinkedHashMap<>();
        for (int i = 0; i < copy.length(); i++) known.put(copy.getJSONObject(i).getString("gd"), copy.getJSONObject(i));
        JSONArray diffs = new JSONArray();
        for (Session s : sessions.values()) {
            if (!s.cid.equals(cid)) continue;
            JSONObject now = s.entry();
            JSONObject old = known.remove(s.gd);
            if (old == null) {
                diffs.put(now.put("op", 0));
                continue;
            }
            JSONObject changed = new JSONObject();
            for (Iterator<String> keys = now.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!now.get(key).toString().equals(old.opt(key) + "")) changed.put(key, now.get(key));
            }
            if (changed.length() > 0) diffs.put(changed.put("gd", s.gd).put("op", 1));
        }
        for (String gone : known.keySet()) diffs.put(new JSONObject().put("op", 2).put("gd", gone));
        return diffs;
    }

    private static JSONArray fileEntries(List<FileEntry> files) throws Exception {
        JSONArray list = new JSONArray();
        for (FileEntry f : files) list.put(new JSONObject().put("nm", f.nm).put("gd", f.gd).put("tp", f.tp));
        return list;
    }

    private static FileEntry fileEntry(Session session, String fg) {
        for (FileEntry f : session.files) if (f.gd.equals(fg)) return f;
        return null;
    }

    private JSONObject addFiles(Session session, JSONArray files) throws Exception {
        if (!session.editable()) return state(NOK);
        List<FileEntry> added = new ArrayList<>();
        JSONArray removed = new JSONArray();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            FileEntry entry = new FileEntry();
            entry.cd = f.getString("cd");
            entry.nm = f.getString("nm");
            entry.tp = f.getInt("tp");
            entry.ct = f.getLong("ct");
            for (Iterator<FileEntry> it = session.files.iterator(); it.hasNext(); ) {
                FileEntry old = it.next();
                if (old.cd.equals(entry.cd) || (entry.tp == PATTERN && old.tp == PATTERN)) {
                    it.remove();
                    removed.put(old.gd);
                }
            }
            session.files.add(entry);
            added.add(entry);
        }
        session.filesChanged();
        return state(OK).put("files", fileEntries(added)).put("remove", removed);
    }

    private int startedSessions(String cid) {
        int n = 0;
        for (Session s : sessions.values()) if (s.cid.equals(cid) && !s.editable()) n++;
        return n;
    }

    /** Each damaged file becomes one group of the JPEG images in its bytes; no pattern image, no repair. */
    private void process(Session session) {
        session.groups.clear();
        if (jpegs(session.pattern().received).isEmpty()) {
            session.state = INVALIDPATTERN;
            return;
        }
        int id = 0;
        for (FileEntry f : session.files) {
            if (f.tp == PATTERN) continue;
            List<Image> group = jpegs(f.received);
            for (Image image : group) image.id = id++;
            session.groups.add(group);
        }
        session.state = FINISHED;
    }

    /** The JPEG images in a run of bytes: SOI up to EOI, with the size from the frame header. */
    static List<Image> jpegs(byte[] data) {
        List<Image> found = new ArrayList<>();
        int i = 0;
        while (i + 3 < data.length) {
            if ((data[i] & 0xFF) != 0xFF || (data[i + 1] & 0xFF) != 0xD8 || (data[i + 2] & 0xFF) != 0xFF) {
                i++;
                continue;
            }
            Image image = new Image();
            int p = i + 2, end = -1;
            while (p + 3 < data.length && end < 0) {
                if ((data[p] & 0xFF) != 0xFF) break;
                int marker = data[p + 1] & 0xFF;
                int length = ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC && p + 8 < data.length) {
                    image.height = ((data[p + 5] & 0xFF) << 8) | (data[p + 6] & 0xFF);
                    image.width = ((data[p + 7] & 0xFF) << 8) | (data[p + 8] & 0xFF);
                }
                p += 2 + length;
                if (marker == 0xDA) {
                    // entropy-coded data runs to the next marker that is not a stuffed byte or a restart
                    while (p + 1 < data.length) {
                        int next = data[p + 1] & 0xFF;
                        if ((data[p] & 0xFF) == 0xFF && next != 0 && (next < 0xD0 || next > 0xD7)) break;
                        p++;
                    }
                    if (p + 1 < data.length && (data[p + 1] & 0xFF) == 0xD9) end = p + 2;
                }
            }
            if (end < 0 || image.width == 0) {
                i++;
                continue;
            }
            image.jpeg = java.util.Arrays.copyOfRange(data, i, end);
            found.add(image);
            i = end;
        }
        return found;
    }

    private synchronized byte[] thumbnail(String guid, int id) {
        Session session = sessions.get(guid);
        if (session == null) return null;
        for (Image image : session.images()) if (image.id == id) return image.jpeg;
        return null;
    }

    private static List<Image> cart(Session session) {
        List<Image> cart = new ArrayList<>();
        for (Image image : session.images()) if (image.checkout == CART) cart.add(image);
        return cart;
    }

    private static String productFor(int missing) {
        for (int i = 0; i < PRODUCTS.length; i++) if (PRODUCT_CREDITS[i] >= missing) return PRODUCTS[i];
        return PRODUCTS[PRODUCTS.length - 1];
    }

    /** Play's purchase data names the client in its developerPayload "l-<ln>-i-<cid>". */
    private JSONObject creditPurchase(String data) throws Exception {
        JSONObject purchase;
        try {
            purchase = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return state(NOK);
        }
        String token = purchase.optString("purchaseToken", "");
        Matcher payload = Pattern.compile("l-[^-]*-i-([A-Z0-9]{14})").matcher(purchase.optString("developerPayload", ""));
        int product = java.util.Arrays.asList(PRODUCTS).indexOf(purchase.optString("productId"));
        if (token.isEmpty() || !payload.matches() || product < 0 || creditedTokens.contains(token)) return state(NOK);
        Client client = clients.get(payload.group(1));
        if (client == null) return state(NOK);
        creditedTokens.add(token);
        client.credits += PRODUCT_CREDITS[product];
        client.type = 0;
        return state(OK).put("purchaseToken", token);
    }
}
