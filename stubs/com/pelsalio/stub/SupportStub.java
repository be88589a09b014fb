/*
 * Stand-in for the support service (https://support.example/api/...) and the update host
 * (download.updates.example, download.vendor.example) that the app calls. It is not the real
 * service: one in-process HTTPS listener on 127.0.0.1:443 with stubs/stub.p12 as its key,
 * answering the calls the app makes from its own seed data, every answer computed from the
 * in-memory state below. Tests start it with SupportStub.start(), which also puts the seed data
 * back; the visitor's side and release publishing are Java calls.
 */
package com.pelsalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportStub {
    public static final String KEY_PASSWORD = "stubpass";
    private static final int PAGE = 200, HISTORY = 50, MAX_TAGS = 8, MAX_TAG_LENGTH = 20;
    private static final String[] INBOXES = {"waiting", "automatic", "mine", "closed"};
    private static SupportStub running;

    static final class Agent {
        final String username, name, password, role;
        final JSONArray replies = new JSONArray();
        Agent(String username, String name, String password, String role) {
            this.username = username; this.name = name; this.password = password; this.role = role;
        }
    }
    static final class Reception { String mode; int revision = 1; Reception(String mode) { this.mode = mode; } }
    static final class Site {
        final String id, name;
        final Map<String, Reception> members = new LinkedHashMap<>();
        final Set<String> managers = new LinkedHashSet<>();
        final JSONArray replies = new JSONArray();
        Site(String id, String name) { this.id = id; this.name = name; }
    }
    static final class Message {
        final long id, created; final String direction, body; final JSONObject attachment;
        Message(long id, long created, String direction, String body, JSONObject attachment) {
            this.id = id; this.created = created; this.direction = direction; this.body = body; this.attachment = attachment;
        }
    }
    static final class Conversation {
        final String id, site, customer;
        String status = "open", assignee = "", tags = "[]";
        boolean aiActive, aiEnabled = true, visitorOnline, visitorTyping, agentTyping;
        int tagsRevision = 1;
        long updated, readUpTo;
        final List<Message> messages = new ArrayList<>();
        final Set<String> clientIds = new HashSet<>();
        Conversation(String id, String site, String customer) { this.id = id; this.site = site; this.customer = customer; }
    }
    static final class Transfer {
        final String id, conversation, source, target, note;
        Transfer(String id, String conversation, String source, String target, String note) {
            this.id = id; this.conversation = conversation; this.source = source; this.target = target; this.note = note;
        }
    }
    private static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final HttpsServer server;
    private final Map<String, Agent> agents = new LinkedHashMap<>();
    private final Map<String, Site> sites = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Transfer> transfers = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private long sequence, clock;
    private byte[] releaseBytes;
    private int releaseCode;
    private String releaseName, releasePublished;

    private SupportStub() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stub.p12")) { store.load(in, KEY_PASSWORD.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEY_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "support-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the listener once per JVM and puts the seed data back. */
    public static synchronized SupportStub start() throws Exception {
        if (running == null) running = new SupportStub();
        running.seed();
        return running;
    }

    private synchronized void seed() throws Exception {
        agents.clear(); sites.clear(); conversations.clear(); transfers.clear(); sessions.clear();
        sequence = 0; clock = System.currentTimeMillis() - 3_600_000L;
        releaseBytes = null; releaseCode = 0; releaseName = null; releasePublished = null;
        for (Agent agent : new Agent[] {
                new Agent("lead", "林主管", "lead-pass", "super"),
                new Agent("alice", "艾丽", "alice-pass", "agent"),
                new Agent("bob", "鲍勃", "bob-pass", "agent")}) {
            agents.put(agent.username, agent);
            agent.replies.put(reply("问候", "您好，" + agent.name + "为您服务，请问有什么可以帮您？", ""));
        }
        Site north = new Site("north", "北区门店"), south = new Site("south", "南区门店");
        sites.put(north.id, north); sites.put(south.id, south);
        north.members.put("lead", new Reception("online"));
        north.members.put("alice", new Reception("offline"));
        north.members.put("bob", new Reception("online"));
        south.members.put("lead", new Reception("online"));
        south.members.put("alice", new Reception("online"));
        for (Site site : sites.values()) {
            site.replies.put(reply("营业时间", "每天 9:00 至 21:00 营业。", ""));
            site.replies.put(reply("价目表", "这是最新价目表。", "/uploads/" + site.id + "-prices.png"));
        }
        message(conversation("north", "王小明", "open", ""), "inbound", "你好，想咨询一下", null);
        message(conversation("north", "孙丽", "open", ""), "inbound", "请问可以开发票吗？", null);
        Conversation automatic = conversation("north", "李华", "open", "");
        automatic.aiActive = true;
        message(automatic, "inbound", "你们几点开门？", null);
        message(automatic, "outbound", "我们每天 9:00 开门。", null);
        Conversation alices = conversation("north", "张伟", "open", "alice");
        for (int index = 1; index <= 52; index++) message(alices, "inbound", "第" + index + "条咨询", null);
        message(alices, "inbound", "我想退货", null);
        message(alices, "inbound", "", attachment("image/jpeg", "receipt.jpg"));
        message(alices, "inbound", "", attachment("audio/webm", "voice.webm"));
        alices.readUpTo = sequence - 1;
        Conversation bobs = conversation("north", "陈静", "open", "bob");
        message(bobs, "inbound", "合同发您了", null);
        message(bobs, "inbound", "", attachment("application/pdf", "合同.pdf"));
        message(bobs, "outbound", "收到，马上处理。", null);
        bobs.readUpTo = sequence;
        Conversation closed = conversation("north", "赵敏", "closed", "alice");
        message(closed, "inbound", "问题解决了，谢谢", null);
        closed.readUpTo = sequence;
        Conversation pending = conversation("north", "刘洋", "pending", "bob");
        message(pending, "inbound", "等你们的报价", null);
        pending.readUpTo = sequence;
        message(conversation("south", "周杰", "open", ""), "inbound", "南区有货吗？", null);
        Conversation southAlice = conversation("south", "吴磊", "open", "alice");
        message(southAlice, "inbound", "预约明天下午", null);
    }

    private static JSONObject reply(String title, String body, String image) throws Exception {
        return new JSONObject().put("title", title).put("body", body).put("image", image);
    }

    private static JSONObject attachment(String mime, String name) throws Exception {
        return new JSONObject().put("mime", mime).put("name", name);
    }

    private Conversation conversation(String site, String customer, String status, String assignee) {
        Conversation conversation = new Conversation("c" + (conversations.size() + 1), site, customer);
        conversation.status = status;
        conversation.assignee = assignee;
        conversation.updated = tick();
        conversations.put(conversation.id, conversation);
        return conversation;
    }

    private long tick() { clock = Math.max(clock + 1, System.currentTimeMillis()); return clock; }

    private Message message(Conversation conversation, String direction, String body, JSONObject attachment) {
        Message message = new Message(++sequence, tick(), direction, body, attachment);
        conversation.messages.add(message);
        conversation.updated = message.created;
        return message;
    }

    // ---- The visitor's side and the release, as Java calls ----

    /** A visitor writes; a customer without an unclosed conversation in the site starts one. */
    public synchronized String visitorSays(String site, String customer, String body) {
        Conversation target = null;
        for (Conversation conversation : conversations.values()) {
            if (conversation.site.equals(site) && conversation.customer.equals(customer)
                    && !conversation.status.equals("closed")) target = conversation;
        }
        if (target == null) target = conversation(site, customer, "open", "");
        message(target, "inbound", body, null);
        return target.id;
    }

    public synchronized void visitorPresence(String conversation, boolean online, boolean typing) {
        Conversation target = conversations.get(conversation);
        target.visitorOnline = online;
        target.visitorTyping = typing;
    }

    public synchronized void publish(byte[] bytes, int versionCode, String versionName) {
        releaseBytes = bytes.clone();
        releaseCode = versionCode;
        releaseName = versionName;
        releasePublished = Instant.ofEpochMilli(tick()).toString();
    }

    /** What the service holds for a conversation: its row, reception-independent, with messages. */
    public synchronized JSONObject conversation(String id) {
        Conversation conversation = conversations.get(id);
        try {
            JSONArray messages = new JSONArray();
            for (Message message : conversation.messages) messages.put(message(message));
            return row(conversation).put("messages", messages).put("agent_typing", conversation.agentTyping);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public synchronized String reception(String site, String username) {
        return sites.get(site).members.get(username).mode;
    }

    public synchronized List<String> managers(String site) { return new ArrayList<>(sites.get(site).managers); }

    public synchronized int pendingTransfers() { return transfers.size(); }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) {
        try {
            int status = 200;
            String type = "application/json";
            byte[] answer;
            try {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getRawPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject body = method.equals("POST") ? new JSONObject(text.isEmpty() ? "{}" : text) : new JSONObject();
                synchronized (this) {
                    if (path.startsWith("/releases/")) {
                        if (releaseBytes == null || !path.equals(releasePath())) throw new Fail(404, "没有该安装包");
                        type = "application/vnd.android.package-archive";
                        answer = releaseBytes.clone();
                    } else {
                        answer = route(exchange, method, path, query, body).toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            } catch (Fail fail) {
                status = fail.status;
                answer = new JSONObject().put("error", fail.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception error) {
                status = 400;
                answer = new JSONObject().put("error", "请求无效").toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type.equals("application/json") ? "application/json; charset=utf-8" : type);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(HttpExchange exchange, String method, String path, Map<String, String> query, JSONObject body) throws Exception {
        if (path.equals("/latest.json")) return latest();
        if (path.equals("/api/login") && method.equals("POST")) return login(exchange, body);
        if (!path.startsWith("/api/")) throw new Fail(404, "页面不存在");
        Agent me = agents.get(sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie"))));
        if (me == null) throw new Fail(401, "登录已过期，请重新登录。");
        boolean get = method.equals("GET");
        switch (path) {
            case "/api/chat-reception": return get ? sitesOf(me) : receptionState(me, body);
            case "/api/conversations":
                if (!get) return act(me, body);
                return query.containsKey("id") ? detail(me, query) : list(me, query);
            case "/api/chat-activity": return presence(me, body);
            case "/api/chat-settings": return settings(me, member(me, query.get("site")));
            case "/api/chat-transfers": return get ? team(me, member(me, query.get("site"))) : transfer(me, body);
            default: throw new Fail(404, "接口不存在");
        }
    }

    private JSONObject login(HttpExchange exchange, JSONObject body) throws Exception {
        Agent agent = agents.get(body.optString("account"));
        if (agent == null || !agent.password.equals(body.optString("password"))) throw new Fail(401, "账号或密码错误");
        String token = UUID.randomUUID().toString();
        sessions.put(token, agent.username);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/; Secure; HttpOnly");
        return new JSONObject();
    }

    private static String cookie(String header) {
        if (header != null) for (String pair : header.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals("session")) return parts[1];
        }
        return "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private Site member(Agent me, String siteId) throws Exception {
        Site site = sites.get(siteId == null ? "" : siteId);
        if (site == null || !site.members.containsKey(me.username)) throw new Fail(403, "没有该项目的权限");
        return site;
    }

    private static boolean manager(Agent me) { return me.role.equals("super") || me.role.equals("ow"); }

    private boolean online(String username) { return sessions.containsValue(username); }

    // ---- Reception ----

    private JSONObject sitesOf(Agent me) throws Exception {
        JSONArray result = new JSONArray();
        for (Site site : sites.values()) {
            Reception reception = site.members.get(me.username);
            if (reception != null) result.put(new JSONObject().put("id", site.id).put("name", site.name)
                .put("mode", reception.mode).put("revision", reception.revision));
        }
        return new JSONObject().put("sites", result);
    }

    private JSONObject receptionState(Agent me, JSONObject body) throws Exception {
        if (!body.optString("action").equals("state")) throw new Fail(400, "未知操作");
        Reception reception = member(me, body.optString("site")).members.get(me.username);
        String mode = body.optString("mode");
        if (!mode.equals("online") && !mode.equals("paused") && !mode.equals("offline")) throw new Fail(400, "接待状态无效");
        if (body.optInt("revision") != reception.revision) throw new Fail(409, "接待状态已变化，请刷新后重试");
        reception.mode = mode;
        reception.revision++;
        return new JSONObject().put("mode", mode).put("revision", reception.revision);
    }

    // ---- Conversations ----

    private int unread(Conversation conversation) {
        int count = 0;
        for (Message message : conversation.messages) if (message.direction.equals("inbound") && message.id > conversation.readUpTo) count++;
        return count;
    }

    private Message last(Conversation conversation) {
        for (int index = conversation.messages.size() - 1; index >= 0; index--) {
            if (!conversation.messages.get(index).direction.equals("note")) return conversation.messages.get(index);
        }
        return null;
    }

    private boolean transferPending(String conversation) {
        for (Transfer transfer : transfers.values()) if (transfer.conversation.equals(conversation)) return true;
        return false;
    }

    private long lastAt(Conversation conversation) {
        Message last = last(conversation);
        return last == null ? conversation.updated : last.created;
    }

    private JSONObject row(Conversation conversation) throws Exception {
        Message last = last(conversation);
        String preview = last == null ? "" : !last.body.isEmpty() ? last.body
            : last.attachment == null ? "" : last.attachment.optString("name");
        return new JSONObject().put("id", conversation.id).put("customer_name", conversation.customer)
            .put("status", conversation.status).put("assignee", conversation.assignee)
            .put("unread", unread(conversation)).put("last_message", preview)
            .put("last_message_at", lastAt(conversation))
            .put("updated", conversation.updated).put("ai_active", conversation.aiActive)
            .put("transfer_pending", transferPending(conversation.id))
            .put("internal_tags", conversation.tags).put("tags_revision", conversation.tagsRevision);
    }

    private static JSONObject message(Message message) throws Exception {
        JSONObject result = new JSONObject().put("id", String.valueOf(message.id)).put("direction", message.direction)
            .put("body", message.body).put("created", message.created);
        if (message.attachment != null) result.put("attachment", new JSONObject(message.attachment.toString()));
        return result;
    }

    private static boolean inInbox(Conversation conversation, String inbox, String me) {
        boolean open = !conversation.status.equals("closed");
        switch (inbox) {
            case "waiting": return open && conversation.assignee.isEmpty() && !conversation.aiActive;
            case "automatic": return open && conversation.assignee.isEmpty() && conversation.aiActive;
            case "mine": return open && conversation.assignee.equals(me);
            case "closed": return !open;
            default: return true;
        }
    }

    private static boolean matches(Conversation conversation, String text) {
        if (text.isEmpty()) return true;
        String needle = text.toLowerCase(Locale.ROOT);
        if (conversation.customer.toLowerCase(Locale.ROOT).contains(needle)) return true;
        for (Message message : conversation.messages) if (message.body.toLowerCase(Locale.ROOT).contains(needle)) return true;
        return false;
    }

    private JSONObject list(Agent me, Map<String, String> query) throws Exception {
        Site site = member(me, query.get("site"));
        String inbox = query.getOrDefault("inbox", "waiting");
        if (inbox.equals("team") && !manager(me)) inbox = "waiting";
        String text = query.getOrDefault("q", "").trim();
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        JSONObject counts = new JSONObject();
        for (String name : INBOXES) counts.put(name, 0);
        List<Conversation> found = new ArrayList<>();
        long cursor = 0;
        for (Conversation conversation : conversations.values()) {
            if (!conversation.site.equals(site.id)) continue;
            for (Message message : conversation.messages) if (message.direction.equals("inbound")) cursor = Math.max(cursor, message.id);
            for (String name : INBOXES) {
                if (inInbox(conversation, name, me.username)) counts.put(name, counts.getInt(name) + 1);
            }
            if (inInbox(conversation, inbox, me.username) && matches(conversation, text)) found.add(conversation);
        }
        found.sort((left, right) -> Long.compare(lastAt(right), lastAt(left)));
        JSONArray rows = new JSONArray();
        for (int index = offset; index < Math.min(found.size(), offset + PAGE); index++) rows.put(row(found.get(index)));
        return new JSONObject().put("currentAgent", me.username).put("soundCursor", cursor).put("inboxCounts", counts)
            .put("agents", people(site)).put("conversations", rows).put("canManageStatus", manager(me))
            .put("canManageAll", manager(me)).put("hasMore", found.size() > offset + PAGE);
    }

    private JSONArray people(Site site) throws Exception {
        JSONArray result = new JSONArray();
        for (String username : site.members.keySet()) {
            result.put(new JSONObject().put("username", username).put("name", agents.get(username).name));
        }
        return result;
    }

    private Conversation find(Agent me, String id) throws Exception {
        Conversation conversation = conversations.get(id == null ? "" : id);
        if (conversation == null) throw new Fail(404, "会话不存在");
        member(me, conversation.site);
        return conversation;
    }

    private JSONObject detail(Agent me, Map<String, String> query) throws Exception {
        Conversation conversation = find(me, query.get("id"));
        int end = conversation.messages.size();
        if (query.containsKey("before")) {
            long before = Long.parseLong(query.get("before"));
            end = 0;
            while (end < conversation.messages.size() && conversation.messages.get(end).id < before) end++;
        }
        int start = Math.max(0, end - HISTORY);
        JSONArray messages = new JSONArray();
        for (int index = start; index < end; index++) messages.put(message(conversation.messages.get(index)));
        JSONObject ai = new JSONObject().put("active", conversation.aiActive).put("enabled", conversation.aiEnabled)
            .put("reason", conversation.aiEnabled ? "" : "项目未开启 AI 接待");
        return new JSONObject().put("conversation", row(conversation)).put("ai", ai)
            .put("messages", messages).put("hasMore", start > 0);
    }

    private JSONObject act(Agent me, JSONObject body) throws Exception {
        Conversation conversation = find(me, body.optString("id"));
        Site site = sites.get(conversation.site);
        boolean closed = conversation.status.equals("closed");
        switch (body.optString("action")) {
            case "read": {
                long last = Long.parseLong(body.optString("lastMessageId", "0"));
                conversation.readUpTo = Math.max(conversation.readUpTo, last);
                return new JSONObject().put("unread", unread(conversation));
            }
            case "assign":
                if (!conversation.assignee.equals(body.optString("expectedAssignee"))) throw new Fail(409, "会话已被其他客服接待");
                if (!site.members.get(me.username).mode.equals("online")) throw new Fail(409, "请先开启接待");
                if (!site.members.containsKey(body.optString("assignee"))) throw new Fail(400, "接待人无效");
                conversation.assignee = body.optString("assignee");
                conversation.aiActive = false;
                break;
            case "reply":
            case "note": {
                boolean reply = body.optString("action").equals("reply");
                if (reply && (!conversation.assignee.equals(me.username) || closed)) throw new Fail(403, "只有接待人可以回复进行中的会话");
                String text = body.optString("body").trim();
                if (text.isEmpty()) throw new Fail(400, "内容不能为空");
                if (conversation.clientIds.add(body.optString("clientId"))) message(conversation, reply ? "outbound" : "note", text, null);
                return new JSONObject();
            }
            case "status": {
                String status = body.optString("status");
                if (!status.equals("open") && !status.equals("pending") && !status.equals("closed")) throw new Fail(400, "状态无效");
                if (!conversation.assignee.equals(me.username) && !manager(me)) throw new Fail(403, "没有修改该会话状态的权限");
                conversation.status = status;
                break;
            }
            case "ai":
                if (!conversation.aiEnabled) throw new Fail(409, "项目未开启 AI 接待");
                if (!conversation.assignee.isEmpty() && !conversation.assignee.equals(me.username) && !manager(me)) {
                    throw new Fail(403, "只有接待人或主管可以切换 AI 接待");
                }
                conversation.aiActive = body.optBoolean("enabled");
                if (conversation.aiActive) conversation.assignee = "";
                break;
            case "tags": {
                if (body.optInt("revision") != conversation.tagsRevision) throw new Fail(409, "标签已被他人修改，请刷新后重试");
                JSONArray tags = body.optJSONArray("tags");
                if (tags == null || tags.length() > MAX_TAGS) throw new Fail(400, "最多8个标签");
                for (int index = 0; index < tags.length(); index++) {
                    String tag = tags.optString(index);
                    if (tag.isEmpty() || tag.length() > MAX_TAG_LENGTH) throw new Fail(400, "标签最多20字");
                }
                conversation.tags = tags.toString();
                conversation.tagsRevision++;
                break;
            }
            default: throw new Fail(400, "未知操作");
        }
        conversation.updated = tick();
        return new JSONObject().put("conversation", row(conversation));
    }

    private JSONObject presence(Agent me, JSONObject body) throws Exception {
        Conversation conversation = find(me, body.optString("id"));
        conversation.agentTyping = body.optBoolean("typing");
        return new JSONObject().put("online", conversation.visitorOnline).put("typing", conversation.visitorTyping);
    }

    private JSONObject settings(Agent me, Site site) throws Exception {
        return new JSONObject()
            .put("personal", new JSONObject().put("config", new JSONObject().put("replies", new JSONArray(me.replies.toString()))))
            .put("project", new JSONObject().put("config", new JSONObject().put("replies", new JSONArray(site.replies.toString()))));
    }

    // ---- Team and transfers ----

    private boolean canDispatch(Agent me, Site site) { return manager(me) || site.managers.contains(me.username); }

    private JSONObject team(Agent me, Site site) throws Exception {
        JSONArray pending = new JSONArray();
        for (Transfer transfer : transfers.values()) {
            Conversation conversation = conversations.get(transfer.conversation);
            if (!conversation.site.equals(site.id)) continue;
            pending.put(new JSONObject().put("id", transfer.id).put("conversation_id", transfer.conversation)
                .put("source", transfer.source).put("target", transfer.target)
                .put("customer_name", conversation.customer).put("note", transfer.note));
        }
        JSONArray people = new JSONArray();
        for (Map.Entry<String, Reception> entry : site.members.entrySet()) {
            Agent agent = agents.get(entry.getKey());
            int active = 0;
            for (Conversation conversation : conversations.values()) {
                if (conversation.site.equals(site.id) && conversation.status.equals("open")
                        && conversation.assignee.equals(agent.username)) active++;
            }
            people.put(new JSONObject().put("username", agent.username).put("name", agent.name).put("role", agent.role)
                .put("online", online(agent.username)).put("reception", entry.getValue().mode).put("active", active));
        }
        JSONArray entries = new JSONArray();
        for (String username : site.managers) entries.put(new JSONObject().put("username", username).put("name", agents.get(username).name));
        return new JSONObject().put("transfers", pending).put("canDispatch", canDispatch(me, site)).put("agents", people)
            .put("managerEntries", entries).put("managers", new JSONArray(site.managers));
    }

    private JSONObject transfer(Agent me, JSONObject body) throws Exception {
        String action = body.optString("action");
        if (action.equals("delegate")) {
            Site site = member(me, body.optString("site"));
            if (!manager(me)) throw new Fail(403, "只有主管可以设置转派权限");
            String target = body.optString("target");
            if (!site.members.containsKey(target)) throw new Fail(400, "客服不在该项目");
            if (body.optBoolean("enabled")) site.managers.add(target); else site.managers.remove(target);
            return new JSONObject();
        }
        Conversation conversation = find(me, body.optString("conversation"));
        Site site = sites.get(conversation.site);
        if (action.equals("request")) {
            if (!conversation.assignee.equals(me.username) && !canDispatch(me, site)) throw new Fail(403, "仅负责人或主管可转接");
            if (!conversation.status.equals("open") || conversation.assignee.isEmpty()) throw new Fail(409, "会话未在接待中");
            if (transferPending(conversation.id)) throw new Fail(409, "已有转接待处理");
            String target = body.optString("target");
            if (!site.members.containsKey(target) || !online(target)) throw new Fail(409, "目标客服不在线");
            if (body.optBoolean("direct") && canDispatch(me, site)) {
                conversation.assignee = target;
                conversation.updated = tick();
            } else {
                Transfer transfer = new Transfer("t" + (++sequence), conversation.id, me.username, target, body.optString("note"));
                transfers.put(transfer.id, transfer);
            }
            return new JSONObject();
        }
        Transfer transfer = transfers.get(body.optString("transfer"));
        if (transfer == null || !transfer.conversation.equals(conversation.id)) throw new Fail(404, "转接不存在或已处理");
        String owner = action.equals("cancel") ? transfer.source : transfer.target;
        if (!action.equals("accept") && !action.equals("reject") && !action.equals("cancel")) throw new Fail(400, "未知操作");
        if (!owner.equals(me.username)) throw new Fail(403, "没有处理该转接的权限");
        transfers.remove(transfer.id);
        if (action.equals("accept")) {
            conversation.assignee = transfer.target;
            conversation.updated = tick();
        }
        return new JSONObject();
    }

    // ---- Update host ----

    private String releasePath() { return "/releases/cuttlefish-CS-" + releaseName + ".apk"; }

    private JSONObject latest() throws Exception {
        if (releaseBytes == null) throw new Fail(404, "暂无发布版本");
        String hash;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(releaseBytes)) hex.append(String.format("%02x", value & 255));
            hash = hex.toString();
        } catch (Exception error) {
            throw new Fail(500, "无法计算校验值");
        }
        return new JSONObject().put("schemaVersion", 1).put("versionCode", releaseCode).put("minSupportedVersionCode", 1)
            .put("versionName", releaseName).put("displayVersion", "版本 " + releaseName)
            .put("downloadUrl", "https://download.vendor.example" + releasePath()).put("sha256", hash)
            .put("sizeBytes", releaseBytes.length).put("publishedAt", releasePublished)
            .put("releaseNotes", new JSONArray().put("版本 " + releaseName + "（构建 " + releaseCode + "）"));
    }
}
