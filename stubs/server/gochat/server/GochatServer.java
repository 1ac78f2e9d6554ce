// Stand-in for the app's server and its RTC relay (see README, shared/API.md): state in memory.
// Start it with `mvn -q test-compile exec:java`; it listens on 127.0.0.1:18080.
package gochat.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class GochatServer {
    public static final int PORT = 18080;

    static final int OK = 0;
    static final int NICKNAME_REJECTED = 80000;
    static final int NOT_ALLOWED = 80001;
    static final int NO_ROOM = 80002;
    static final int UNKNOWN_UID = 80012;

    static final int AUDIENCE = 1, GUEST = 2, HOST = 3;
    static final int OFF = 1, ON = 2;
    static final long POLL_WAIT_MS = 10_000;

    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> usersByNickName = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Relay> relays = new HashMap<>();
    private final Map<String, Invitation> invitations = new HashMap<>();
    private long lastUid = 0;
    private long lastRoomId = 0;
    private long lastTime = 0;
    private HttpServer httpServer;

    static class User {
        long uid;
        String nickName;
        String avatar;
        Room room;
        int role, mic, raiseHand, onstageState;
        long loginTimestamp, onstageTimestamp;

        void setState(int role, int mic, int onstageState) {
            this.role = role;
            this.mic = mic;
            this.raiseHand = OFF;
            this.onstageState = onstageState;
        }
    }

    static class Room {
        String id;
        String subject;
        User creator;
        long createTime;
        final List<User> members = new ArrayList<>();
        int attendeeListSeq, personalStateSeq;
    }

    static class Invitation {
        User inviter, target;
        Room room;
    }

    /** An RTC room: its events, numbered from 1, and the streams being published by user id. */
    static class Relay {
        final List<JsonObject> events = new ArrayList<>();
        final Map<String, JsonObject> streams = new LinkedHashMap<>();
    }

    /** Thrown to answer with a code other than 0. */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        new GochatServer().start(PORT);
        System.out.println("Server replacement listening on 127.0.0.1:" + PORT);
    }

    public void start(int port) throws IOException {
        // small answers go out at once instead of waiting for more to send
        System.setProperty("sun.net.httpserver.nodelay", "true");
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::exchange);
        // Polls wait, so each request gets a thread of its own.
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
    }

    public void stop() {
        httpServer.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = JsonParser.parseReader(reader).getAsJsonObject();
            answer = new JsonObject();
            try {
                JsonElement data = call(exchange.getRequestURI().getPath().substring(1), body);
                answer.addProperty("code", OK);
                answer.add("data", data != null ? data : new JsonObject());
            } catch (Refusal refusal) {
                answer.addProperty("code", refusal.code);
            }
            answer.addProperty("message", "");
        } catch (RuntimeException badRequest) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("message", String.valueOf(badRequest.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers one call: its data, or a Refusal with its code. */
    protected JsonElement call(String path, JsonObject body) {
        if (path.equals("rtc/poll")) {
            return poll(body.get("room_id").getAsString(), body.get("user_id").getAsString(), body.get("seq").getAsInt());
        }
        synchronized (this) {
            switch (path) {
                case "login": return login(body);
                case "logout": quit(user(body), false); return null;
                case "heartbeat": return heartbeat(user(body));
                case "create_room": return createRoom(user(body), body.get("subject").getAsString());
                case "get_room_list": return roomList(user(body), body.get("count").getAsInt(), body.get("begin_timestamp").getAsLong());
                case "login_room": return loginRoom(body);
                case "quit_room": quit(user(body), true); return null;
                case "get_attendee_list": return attendeeList(user(body), body);
                case "get_raise_hand_list": return raiseHandList(user(body), body);
                case "raise_hand": raiseHand(user(body), body.get("raise_hand").getAsInt()); return null;
                case "invite": invite(user(body), body.get("target_uid").getAsLong()); return null;
                case "respond_invite": respondInvite(user(body), body.get("invite_token").getAsString(), body.get("type").getAsInt()); return null;
                case "set_user_info": setUserInfo(user(body), body); return null;
                case "close_room": closeRoom(user(body)); return null;
                case "rtc/login_room": return relayLogin(body);
                case "rtc/logout_room": stopPublish(body); return null;
                case "rtc/start_publish": startPublish(body); return null;
                case "rtc/stop_publish": stopPublish(body); return null;
                default: throw new IllegalArgumentException("no such call: " + path);
            }
        }
    }

    // ---- users ----

    private JsonElement login(JsonObject body) {
        String nickName = body.has("nick_name") ? body.get("nick_name").getAsString().trim() : "";
        if (nickName.isEmpty() || nickName.length() > 32) {
            throw new Refusal(NICKNAME_REJECTED);
        }
        User user = usersByNickName.get(nickName);
        if (user == null) {
            user = new User();
            user.uid = ++lastUid;
            user.nickName = nickName;
            users.put(user.uid, user);
            usersByNickName.put(nickName, user);
        }
        if (body.has("avatar")) {
            user.avatar = body.get("avatar").getAsString();
        }
        JsonObject data = new JsonObject();
        data.addProperty("uid", user.uid);
        data.addProperty("nick_name", user.nickName);
        data.addProperty("avatar", user.avatar);
        return data;
    }

    private User user(JsonObject body) {
        User user = users.get(body.get("uid").getAsLong());
        if (user == null) {
            throw new Refusal(UNKNOWN_UID);
        }
        return user;
    }

    private static Room roomOf(User user) {
        if (user.room == null) {
            throw new Refusal(NO_ROOM);
        }
        return user.room;
    }

    private JsonElement heartbeat(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("interval", 15);
        data.addProperty("attendee_list_seq", user.room != null ? user.room.attendeeListSeq : 0);
        data.addProperty("gb_personal_state_seq", user.room != null ? user.room.personalStateSeq : 0);
        return data;
    }

    /** A clock in ms that never gives the same time twice. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    // ---- rooms ----

    private JsonElement createRoom(User user, String subject) {
        if (user.room != null) {
            quit(user, true);
        }
        Room room = new Room();
        room.id = String.valueOf(++lastRoomId);
        room.subject = subject;
        room.creator = user;
        room.createTime = now();
        rooms.put(room.id, room);
        join(user, room);
        user.setState(HOST, ON, 2);
        user.onstageTimestamp = user.loginTimestamp;
        return roomInfo(room);
    }

    private JsonElement roomList(User user, int count, long beginTimestamp) {
        JsonArray list = new JsonArray();
        List<Room> newestFirst = new ArrayList<>(rooms.values());
        newestFirst.sort(Comparator.comparingLong((Room room) -> room.createTime).reversed());
        for (Room room : newestFirst) {
            if (list.size() < count && (beginTimestamp == 0 || room.createTime < beginTimestamp)) {
                list.add(roomInfo(room));
            }
        }
        JsonObject data = new JsonObject();
        data.add("room_list", list);
        return data;
    }

    private JsonElement loginRoom(JsonObject body) {
        Room room = rooms.get(body.get("room_id").getAsString());
        if (room == null) {
            throw new Refusal(NO_ROOM);
        }
        User user = user(body);
        if (user.room != room) {
            if (user.room != null) {
                quit(user, true);
            }
            join(user, room);
            user.setState(AUDIENCE, OFF, 1);
            notifyUserList(room, user, 1);
        }
        return roomInfo(room);
    }

    private void join(User user, Room room) {
        user.room = room;
        user.loginTimestamp = now();
        room.members.add(user);
    }

    /** Takes the user out of their room; with inRoom, being in none is refused. */
    private void quit(User user, boolean inRoom) {
        if (user.room == null) {
            if (inRoom) {
                throw new Refusal(NO_ROOM);
            }
            return;
        }
        Room room = user.room;
        room.members.remove(user);
        user.room = null;
        notifyUserList(room, user, -1);
        if (user.role == HOST) {
            User heir = room.members.stream().filter(member -> member.role == GUEST)
                    .min(Comparator.comparingLong(member -> member.onstageTimestamp)).orElse(null);
            if (heir == null) {
                close(room);
            } else {
                heir.role = HOST;
                notifyUserState(room, 2, user, heir);
            }
        }
    }

    private void closeRoom(User user) {
        Room room = roomOf(user);
        if (user.role != HOST) {
            throw new Refusal(NOT_ALLOWED);
        }
        close(room);
    }

    private void close(Room room) {
        JsonObject data = new JsonObject();
        data.addProperty("room_id", room.id);
        sendToRoom(room, 6006, data);
        for (User member : room.members) {
            member.room = null;
        }
        room.members.clear();
        rooms.remove(room.id);
    }

    private JsonElement attendeeList(User user, JsonObject body) {
        Room room = roomOf(user);
        JsonObject data = new JsonObject();
        data.addProperty("room_id", room.id);
        data.addProperty("attendee_list_seq", room.attendeeListSeq);
        data.addProperty("gb_personal_state_seq", room.personalStateSeq);
        data.add("attendee_list", page(room, member -> true, body));
        return data;
    }

    private JsonElement raiseHandList(User user, JsonObject body) {
        Room room = roomOf(user);
        JsonObject data = new JsonObject();
        data.addProperty("room_id", room.id);
        data.add("raise_hand_list", page(room, member -> member.raiseHand == ON, body));
        return data;
    }

    /** One page (from 1) of the room's members that pass the filter, by login time. */
    private JsonArray page(Room room, Predicate<User> filter, JsonObject body) {
        int page = body.get("page").getAsInt();
        int count = body.get("count").getAsInt();
        List<User> members = room.members.stream().filter(filter)
                .sorted(Comparator.comparingLong(member -> member.loginTimestamp)).collect(Collectors.toList());
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, (page - 1) * count); i < Math.min(members.size(), page * count); i++) {
            list.add(userState(members.get(i)));
        }
        return list;
    }

    // ---- stage ----

    private void raiseHand(User user, int raiseHand) {
        Room room = roomOf(user);
        user.raiseHand = raiseHand;
        notifyUserState(room, 1, user, user);
    }

    private void invite(User host, long targetUid) {
        Room room = roomOf(host);
        User target = users.get(targetUid);
        if (host.role != HOST || target == null || target.room != room || target.role != AUDIENCE) {
            throw new Refusal(NOT_ALLOWED);
        }
        Invitation invitation = new Invitation();
        invitation.inviter = host;
        invitation.target = target;
        invitation.room = room;
        String token = UUID.randomUUID().toString();
        invitations.put(token, invitation);
        JsonObject data = new JsonObject();
        data.addProperty("target_uid", target.uid);
        data.addProperty("invite_token", token);
        data.addProperty("operator_uid", host.uid);
        data.addProperty("operator_name", host.nickName);
        sendToUser(room, target, 6004, data);
    }

    private void respondInvite(User user, String token, int type) {
        Invitation invitation = invitations.get(token);
        if (invitation == null || invitation.target != user) {
            throw new Refusal(NOT_ALLOWED);
        }
        invitations.remove(token);
        if (user.room != invitation.room) {
            throw new Refusal(NO_ROOM);
        }
        if (type == 2) {
            user.setState(GUEST, ON, 2);
            user.onstageTimestamp = now();
            notifyUserState(user.room, 2, invitation.inviter, user);
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("target_uid", invitation.inviter.uid);
            data.addProperty("uid", user.uid);
            data.addProperty("nick_name", user.nickName);
            sendToUser(user.room, invitation.inviter, 6005, data);
        }
    }

    private void setUserInfo(User user, JsonObject body) {
        User target = users.get(body.get("target_uid").getAsLong());
        if (target == null) {
            throw new Refusal(NOT_ALLOWED);
        }
        Room room = roomOf(target);
        if (target != user && !(user.room == room && user.role == HOST)) {
            throw new Refusal(NOT_ALLOWED);
        }
        int mic = body.get("mic").getAsInt();
        if (target.role == GUEST && body.get("camera").getAsInt() == 1) {
            target.setState(AUDIENCE, OFF, 1);
            notifyUserState(room, 2, user, target);
        } else if (target.role != AUDIENCE && target.mic != mic) {
            target.mic = mic;
            notifyUserState(room, 3, user, target);
        }
    }

    // ---- notifications ----

    private JsonObject roomInfo(Room room) {
        JsonObject info = new JsonObject();
        info.addProperty("room_id", room.id);
        info.addProperty("subject", room.subject);
        info.addProperty("creator_id", room.creator.uid);
        info.addProperty("creator_name", room.creator.nickName);
        info.addProperty("create_time", room.createTime);
        info.addProperty("online_count", room.members.size());
        info.addProperty("speak_count", room.members.stream().filter(member -> member.role != AUDIENCE).count());
        return info;
    }

    private static JsonObject userState(User user) {
        JsonObject state = new JsonObject();
        state.addProperty("room_id", user.room != null ? user.room.id : null);
        state.addProperty("uid", user.uid);
        state.addProperty("nick_name", user.nickName);
        state.addProperty("avatar", user.avatar);
        state.addProperty("role", user.role);
        state.addProperty("mic", user.mic);
        state.addProperty("raise_hand", user.raiseHand);
        state.addProperty("login_timestamp", user.loginTimestamp);
        state.addProperty("onstage_state", user.onstageState);
        state.addProperty("onstage_timestamp", user.onstageTimestamp);
        return state;
    }

    /** 6003: a user came in (delta 1) or went out (delta -1). */
    private void notifyUserList(Room room, User user, int delta) {
        room.attendeeListSeq++;
        JsonObject state = userState(user);
        state.addProperty("room_id", room.id);
        state.addProperty("delta", delta);
        JsonArray list = new JsonArray();
        list.add(state);
        JsonObject data = new JsonObject();
        data.add("users", list);
        data.addProperty("online_num", room.members.size());
        sendToRoom(room, 6003, data);
    }

    /** 6002: type 1 raised hand, 2 role, 3 mic. */
    private void notifyUserState(Room room, int type, User operator, User user) {
        room.personalStateSeq++;
        JsonArray list = new JsonArray();
        list.add(userState(user));
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("operator_uid", operator.uid);
        data.addProperty("operator_name", operator.nickName);
        data.addProperty("timestamp", now());
        data.addProperty("gb_personal_state_seq", room.personalStateSeq);
        data.add("users", list);
        sendToRoom(room, 6002, data);
    }

    private String command(int cmd, JsonObject data) {
        JsonObject command = new JsonObject();
        command.addProperty("cmd", cmd);
        command.addProperty("data", data.toString());
        return command.toString();
    }

    private void sendToRoom(Room room, int cmd, JsonObject data) {
        JsonObject event = new JsonObject();
        event.addProperty("kind", "extra_info");
        event.addProperty("key", "notify");
        event.addProperty("value", command(cmd, data));
        addEvent(room.id, event);
    }

    private void sendToUser(Room room, User user, int cmd, JsonObject data) {
        JsonObject event = new JsonObject();
        event.addProperty("kind", "command");
        event.addProperty("to_user_id", String.valueOf(user.uid));
        event.addProperty("command", command(cmd, data));
        addEvent(room.id, event);
    }

    // ---- the RTC relay ----

    private Relay relay(String roomId) {
        return relays.computeIfAbsent(roomId, id -> new Relay());
    }

    private void addEvent(String roomId, JsonObject event) {
        relay(roomId).events.add(event);
        notifyAll();
    }

    private JsonElement relayLogin(JsonObject body) {
        Relay relay = relay(body.get("room_id").getAsString());
        String userId = body.get("user_id").getAsString();
        JsonArray streams = new JsonArray();
        relay.streams.forEach((publisher, stream) -> {
            if (!publisher.equals(userId)) {
                streams.add(stream);
            }
        });
        JsonObject data = new JsonObject();
        data.addProperty("seq", relay.events.size());
        data.add("streams", streams);
        return data;
    }

    private void startPublish(JsonObject body) {
        JsonObject stream = new JsonObject();
        stream.add("stream_id", body.get("stream_id"));
        stream.add("user_id", body.get("user_id"));
        stream.add("user_name", body.get("user_name"));
        relay(body.get("room_id").getAsString()).streams.put(body.get("user_id").getAsString(), stream);
        JsonObject event = stream.deepCopy();
        event.addProperty("kind", "stream_add");
        addEvent(body.get("room_id").getAsString(), event);
    }

    private void stopPublish(JsonObject body) {
        JsonObject stream = relay(body.get("room_id").getAsString()).streams.remove(body.get("user_id").getAsString());
        if (stream != null) {
            JsonObject event = stream.deepCopy();
            event.addProperty("kind", "stream_delete");
            addEvent(body.get("room_id").getAsString(), event);
        }
    }

    /** Waits up to 10 s for events after seq, and gives those meant for this user. */
    private synchronized JsonElement poll(String roomId, String userId, int seq) {
        Relay relay = relay(roomId);
        long deadline = System.currentTimeMillis() + POLL_WAIT_MS;
        while (relay.events.size() <= seq && System.currentTimeMillis() < deadline) {
            try {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        JsonArray events = new JsonArray();
        for (JsonObject event : relay.events.subList(Math.min(seq, relay.events.size()), relay.events.size())) {
            boolean forUser = event.get("kind").getAsString().equals("command")
                    ? event.get("to_user_id").getAsString().equals(userId)
                    : !event.get("kind").getAsString().startsWith("stream") || !event.get("user_id").getAsString().equals(userId);
            if (forUser) {
                events.add(event);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("seq", relay.events.size());
        data.add("events", events);
        return data;
    }
}
