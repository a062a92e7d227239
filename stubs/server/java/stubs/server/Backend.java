/*
 * Part of the stand-in for the app's REST backend, which cannot be reached: the state kept in
 * memory while the server runs (accounts from seed.json, sessions, profiles, friend requests and
 * friendships, channels with members and invitations, local channels, inquiries) and the work
 * each /API/<name>.php call does with it. Answers use the JSON shapes of the app's models:
 * Success/ErrorMsg/ErrorCode, string scalars, lists always present.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds its state once in load from a seed JSON file: users first, then friendships, requests and
 * channels, whose user ids must already exist (seedUser throws otherwise) and whose numbers push
 * nextChannelId past the highest seeded one. Each request then goes through the synchronized call,
 * which hands the parameters to one handler by name, and that handler fills a map that starts with
 * Success true. A handler that throws Fail has the whole answer replaced by Success false,
 * ErrorCode and ErrorMsg, while an unknown name leaves call as an IllegalArgumentException. Every
 * handler except userLogin first goes through auth, which matches ID, Auth and PW against the
 * tokens drawn at login and refreshes lastSeen, the time online() measures against ONLINE_SECONDS.
 * Friendships are stored twice, as one Link in each user's friends map. The channel named by
 * DRIVING_ROOM is built anew on each channel() lookup, so nothing done to it is kept between
 * calls.
 */
final class Backend {

    /** The calls this backend answers, as in /API/<name>.php. */
    static final List<String> CALLS = Arrays.asList(
            "userLogin", "userLogout", "deleteAccount", "setPasswd", "reqInquiry",
            "getProfile", "setProfile", "setPhoto",
            "chList", "chLocal", "chSearch", "chInfo", "chCreate", "chEdit", "chStatus",
            "chMembers", "chKick", "chInvite", "reqRoom",
            "buddyList", "buddySearch", "buddyRequest");

    private static final int PAGE_SIZE = 20;
    private static final String DRIVING_ROOM = "D1000000000";
    /** A user counts as online while logged in and seen within this many seconds. */
    private static final long ONLINE_SECONDS = 10 * 60;
    /** Radius of a local channel made on demand where no seeded one covers the place. */
    private static final double CELL_RADIUS_KM = 1.0;

    static final class User {
        String id;
        String email;
        String passwd;
        String pw;
        String auth;
        String name;
        String about = "";
        String phone = "";
        String birth = "";
        String gender = "";
        String hideRecommend = "N";
        String location = "";
        String photo = "";
        List<String> languages = new ArrayList<>();
        long lastSeen;
        Map<String, String> device = new HashMap<>();
        /** Friends by id, each with this user's side of the friendship. */
        final Map<String, Link> friends = new LinkedHashMap<>();
        /** Pending friend requests to this user: requester id to epoch seconds. */
        final Map<String, Long> requestsFrom = new LinkedHashMap<>();
    }

    static final class Link {
        boolean receive = true;
        long lastTalk;
        String lastTalkFrom = "";
    }

    static final class Channel {
        String id;
        String subject;
        String description = "";
        String type = "T";
        String owner = "";
        String photo = "";
        boolean local;
        double lat;
        double lng;
        double radiusKm;
        long lastTalk;
        /** Members by id, each with its receive flag. */
        final Map<String, Boolean> members = new LinkedHashMap<>();
        /** Pending invitations: invited user id to inviting user id. */
        final Map<String, String> invites = new LinkedHashMap<>();
    }

    /** An answer the app reads as a failure: Success false, ErrorCode, ErrorMsg. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final List<Map<String, String>> inquiries = new ArrayList<>();
    private final Pictures pictures;
    private final SecureRandom random = new SecureRandom();
    private String domain = "autalk.example";
    /** Number of the next channel. Its id is "C" (a channel) or "L" (a local channel) and the
     * number: the app tells the kinds of room apart by that first letter, as "F" for a user. */
    private long nextChannelId = 8100001;

    Backend(Pictures pictures) {
        this.pictures = pictures;
    }

    /*****************************************************************************
     * Seed
     *****************************************************************************/
    static final class Seed {
        String domain;
        List<SeedUser> users = new ArrayList<>();
        List<SeedFriendship> friendships = new ArrayList<>();
        List<SeedRequest> requests = new ArrayList<>();
        List<SeedChannel> channels = new ArrayList<>();
    }

    static final class SeedUser {
        String id;
        String email;
        String password;
        String name;
        String about;
        String phone;
        String birth;
        String gender;
        String hideRecommend;
        String location;
        List<String> languages;
    }

    static final class SeedFriendship {
        String a;
        String b;
        long lastTalkMinutesAgo;
        String lastTalkFrom;
    }

    static final class SeedRequest {
        String from;
        String to;
        long daysAgo;
    }

    static final class SeedChannel {
        String id;
        String subject;
        String description;
        String type;
        String owner;
        boolean local;
        double lat;
        double lng;
        double radiusKm;
        long lastTalkMinutesAgo;
        List<String> members = new ArrayList<>();
        Map<String, String> invites = new LinkedHashMap<>();
    }

    static Backend load(Path seedFile, Pictures pictures) throws IOException {
        Seed seed = new Gson().fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), Seed.class);
        Backend backend = new Backend(pictures);
        long now = now();
        if (seed.domain != null) {
            backend.domain = seed.domain;
        }
        for (SeedUser s : seed.users) {
            User u = new User();
            u.id = s.id;
            u.email = s.email;
            u.passwd = s.password;
            u.name = s.name;
            u.about = nz(s.about);
            u.phone = nz(s.phone);
            u.birth = nz(s.birth);
            u.gender = nz(s.gender);
            u.hideRecommend = s.hideRecommend == null ? "N" : s.hideRecommend;
            u.location = nz(s.location);
            if (s.languages != null) {
                u.languages.addAll(s.languages);
            }
            backend.users.put(u.id, u);
        }
        for (SeedFriendship s : seed.friendships) {
            backend.befriend(backend.seedUser(s.a), backend.seedUser(s.b));
            if (s.lastTalkMinutesAgo > 0) {
                for (Link link : Arrays.asList(backend.users.get(s.a).friends.get(s.b), backend.users.get(s.b).friends.get(s.a))) {
                    link.lastTalk = now - s.lastTalkMinutesAgo * 60;
                    link.lastTalkFrom = nz(s.lastTalkFrom);
                }
            }
        }
        for (SeedRequest s : seed.requests) {
            backend.seedUser(s.to).requestsFrom.put(backend.seedUser(s.from).id, now - s.daysAgo * 86400);
        }
        for (SeedChannel s : seed.channels) {
            Channel c = new Channel();
            c.id = s.id;
            c.subject = s.subject;
            c.description = nz(s.description);
            c.type = s.type == null ? "T" : s.type;
            c.owner = s.owner == null ? "" : backend.seedUser(s.owner).id;
            c.local = s.local;
            c.lat = s.lat;
            c.lng = s.lng;
            c.radiusKm = s.radiusKm;
            c.lastTalk = s.lastTalkMinutesAgo > 0 ? now - s.lastTalkMinutesAgo * 60 : 0;
            if (!c.owner.isEmpty()) {
                c.members.put(c.owner, true);
            }
            for (String member : s.members) {
                c.members.put(backend.seedUser(member).id, true);
            }
            for (Map.Entry<String, String> invite : s.invites.entrySet()) {
                c.invites.put(backend.seedUser(invite.getKey()).id, backend.seedUser(invite.getValue()).id);
            }
            backend.channels.put(c.id, c);
            backend.nextChannelId = Math.max(backend.nextChannelId, Long.parseLong(c.id.substring(1)) + 1);
        }
        return backend;
    }

    private User seedUser(String id) {
        User u = users.get(id);
        if (u == null) {
            throw new IllegalStateException("seed.json names an unknown user " + id);
        }
        return u;
    }

    /*****************************************************************************
     * Dispatch
     *****************************************************************************/

    /** Answers one call; photo is the multipart "Photo" part or null. */
    synchronized Map<String, Object> call(String name, Map<String, String> p, byte[] photo) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Success", true);
        try {
            switch (name) {
                case "userLogin": userLogin(p, out); break;
                case "userLogout": userLogout(p, out); break;
                case "deleteAccount": deleteAccount(p, out); break;
                case "setPasswd": setPasswd(p); break;
                case "reqInquiry": reqInquiry(p); break;
                case "getProfile": getProfile(p, out); break;
                case "setProfile": setProfile(p, out); break;
                case "setPhoto": setPhoto(p, photo, out); break;
                case "chList": chList(p, out); break;
                case "chLocal": chLocal(p, out); break;
                case "chSearch": chSearch(p, out); break;
                case "chInfo": chInfo(p, out); break;
                case "chCreate": chCreate(p, photo, out); break;
                case "chEdit": chEdit(p, photo); break;
                case "chStatus": chStatus(p); break;
                case "chMembers": chMembers(p, out); break;
                case "chKick": chKick(p); break;
                case "chInvite": chInvite(p); break;
                case "reqRoom": reqRoom(p, out); break;
                case "buddyList": buddyList(p, out); break;
                case "buddySearch": buddySearch(p, out); break;
                case "buddyRequest": buddyRequest(p); break;
                default: throw new IllegalArgumentException(name);
            }
        } catch (Fail f) {
            out.clear();
            out.put("Success", false);
            out.put("ErrorCode", f.code);
            out.put("ErrorMsg", f.getMessage());
        }
        return out;
    }

    /*****************************************************************************
     * Account
     *****************************************************************************/
    private void userLogin(Map<String, String> p, Map<String, Object> out) {
        String email = nz(p.get("Email")).trim();
        String passwd = nz(p.get("Passwd"));
        if (email.isEmpty()) {
            throw new Fail("203", "Enter your e-mail address.");
        }
        if (bytes(passwd) < 4) {
            throw new Fail("203", "The password must be at least 4 characters long.");
        }
        User u = null;
        for (User candidate : users.values()) {
            if (candidate.email.equalsIgnoreCase(email)) {
                u = candidate;
            }
        }
        if (u == null || !u.passwd.equals(passwd)) {
            throw new Fail("201", "Wrong e-mail address or password.");
        }
        u.pw = token(8);
        u.auth = token(16);
        u.lastSeen = now();
        for (String key : Arrays.asList("OS", "DeviceToken", "DeviceID", "AppVer", "Language")) {
            u.device.put(key, nz(p.get(key)));
        }
        out.put("ID", u.id);
        out.put("PW", u.pw);
        out.put("Auth", u.auth);
        out.put("Domain", domain);
        out.put("Name", u.name);
    }

    private void userLogout(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        me.auth = null;
        me.pw = null;
        out.put("InvitedCH", new ArrayList<>());
        out.put("JoinedCH", new ArrayList<>());
    }

    private void deleteAccount(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        users.remove(me.id);
        for (User u : users.values()) {
            u.friends.remove(me.id);
            u.requestsFrom.remove(me.id);
        }
        channels.values().removeIf(c -> !c.local && c.owner.equals(me.id));
        for (Channel c : channels.values()) {
            c.members.remove(me.id);
            c.invites.remove(me.id);
            c.invites.values().removeIf(inviter -> inviter.equals(me.id));
        }
        out.put("InvitedCH", new ArrayList<>());
        out.put("JoinedCH", new ArrayList<>());
    }

    private void setPasswd(Map<String, String> p) {
        User me = auth(p);
        if (!me.passwd.equals(nz(p.get("Passwd")))) {
            throw new Fail("202", "The current password is wrong.");
        }
        String next = nz(p.get("NewPasswd"));
        if (bytes(next) < 4) {
            throw new Fail("203", "The new password must be at least 4 characters long.");
        }
        me.passwd = next;
    }

    private void reqInquiry(Map<String, String> p) {
        User me = auth(p);
        String text = nz(p.get("Text")).trim();
        if (text.isEmpty()) {
            throw new Fail("203", "Write your question first.");
        }
        Map<String, String> inquiry = new LinkedHashMap<>();
        inquiry.put("ID", me.id);
        inquiry.put("Time", String.valueOf(now()));
        for (String key : Arrays.asList("OS", "OSVer", "AppVer", "DeviceID", "DeviceToken")) {
            inquiry.put(key, nz(p.get(key)));
        }
        inquiry.put("Text", text);
        inquiries.add(inquiry);
    }

    /*****************************************************************************
     * Profile
     *****************************************************************************/
    private void getProfile(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        String uid = nz(p.get("U_ID"));
        if (uid.isEmpty()) {
            out.put("Name", me.name);
            out.put("About", me.about);
            out.put("Photo", thumb(me.photo));
            out.put("Email", me.email);
            out.put("Phone", me.phone);
            out.put("Birth", me.birth);
            out.put("Gender", me.gender);
            out.put("HideRecommend", me.hideRecommend);
            out.put("Language", new ArrayList<>(me.languages));
            return;
        }
        User u = user(uid);
        List<Object> mutual = new ArrayList<>();
        if (u != me) {
            for (String id : me.friends.keySet()) {
                if (u.friends.containsKey(id)) {
                    mutual.add(friendRow(users.get(id), me));
                }
            }
        }
        out.put("Name", u.name);
        out.put("AccountID", u == me ? me.id : "");
        out.put("Photo", thumb(u.photo));
        out.put("Birth", u.birth);
        out.put("Location", u.location);
        out.put("About", u.about);
        out.put("Relation", u == me ? "" : relation(me, u));
        out.put("Mutual", mutual);
    }

    private void setProfile(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        String name = nz(p.get("Name"));
        String about = nz(p.get("About"));
        if (name.isEmpty()) {
            throw new Fail("203", "Enter your name.");
        }
        if (bytes(name) < 4) {
            throw new Fail("203", "The name is too short.");
        }
        if (bytes(name) > 255) {
            throw new Fail("203", "The name is too long.");
        }
        if (bytes(about) > 255) {
            throw new Fail("203", "The text about you is too long.");
        }
        List<String> languages = me.languages;
        if (p.get("Language") != null) {
            languages = languages(p.get("Language"));
        }
        String gender = p.get("Gender") == null ? me.gender : p.get("Gender");
        if (!Arrays.asList("", "M", "F", "W").contains(gender)) {
            throw new Fail("203", "Unknown gender.");
        }
        String birth = p.get("Birth") == null ? me.birth : p.get("Birth").trim();
        if (!birth.isEmpty() && !birth.matches("(19|20)\\d\\d")) {
            throw new Fail("203", "The year of birth is not a year.");
        }
        String hide = p.get("HideRecommend") == null ? me.hideRecommend : p.get("HideRecommend");
        if (!hide.equals("Y") && !hide.equals("N")) {
            throw new Fail("203", "HideRecommend must be Y or N.");
        }
        me.name = name;
        me.about = about;
        me.languages = languages;
        me.gender = gender;
        me.birth = birth;
        me.hideRecommend = hide;
        out.put("InvitedCH", new ArrayList<>());
        out.put("JoinedCH", new ArrayList<>());
    }

    private static List<String> languages(String json) {
        List<String> result = new ArrayList<>();
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed.isJsonArray()) {
                JsonArray array = parsed.getAsJsonArray();
                for (JsonElement e : array) {
                    String code = e.getAsString().trim();
                    if (code.isEmpty()) {
                        result.clear();
                        break;
                    }
                    result.add(code);
                }
            }
        } catch (RuntimeException e) {
            result.clear();
        }
        if (result.isEmpty() || result.size() > 3) {
            throw new Fail("203", "Choose one to three languages.");
        }
        return result;
    }

    private void setPhoto(Map<String, String> p, byte[] photo, Map<String, Object> out) {
        User me = auth(p);
        me.photo = picture("Profile", photo, true);
        out.put("Thumbnail", thumb(me.photo));
    }

    /*****************************************************************************
     * Channels
     *****************************************************************************/
    private void chList(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        List<Object> invited = new ArrayList<>();
        List<Object> joined = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.local) {
                continue;
            }
            if (c.members.containsKey(me.id)) {
                joined.add(channelRow(c, me));
            } else if (c.invites.containsKey(me.id)) {
                Map<String, Object> row = channelRow(c, me);
                User inviter = users.get(c.invites.get(me.id));
                row.put("Invitor", inviter == null ? "" : inviter.name);
                invited.add(row);
            }
        }
        out.put("InvitedCH", invited);
        out.put("JoinedCH", joined);
    }

    private void chLocal(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        double[] here = coordinate(p.get("Coordinate"));
        List<Channel> current = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.local && distanceKm(c, here) <= c.radiusKm) {
                current.add(c);
            }
        }
        if (current.isEmpty()) {
            // No local channel covers this place yet: one is opened for its 0.01-degree cell.
            Channel c = new Channel();
            c.id = "L" + nextChannelId++;
            c.local = true;
            c.lat = Math.round(here[0] * 100) / 100.0;
            c.lng = Math.round(here[1] * 100) / 100.0;
            c.radiusKm = CELL_RADIUS_KM;
            c.subject = String.format(Locale.US, "Around %.2f, %.2f", c.lat, c.lng);
            c.description = "Local channel for everyone near this place";
            channels.put(c.id, c);
            current.add(c);
        }
        List<Channel> history = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.local && c.members.containsKey(me.id) && !current.contains(c)) {
                history.add(c);
            }
        }
        for (Channel c : current) {
            c.members.putIfAbsent(me.id, true);
        }
        out.put("CurrentCH", localRows(current, here, me));
        out.put("HistoryCH", localRows(history, here, me));
    }

    private List<Object> localRows(List<Channel> list, double[] here, User me) {
        list.sort(Comparator.comparingDouble(c -> distanceKm(c, here)));
        List<Object> rows = new ArrayList<>();
        int rank = 0;
        for (Channel c : list) {
            Map<String, Object> row = channelRow(c, me);
            row.put("Distance", distanceText(distanceKm(c, here)));
            row.put("GeoSort", String.valueOf(++rank));
            rows.add(row);
        }
        return rows;
    }

    private void chSearch(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        String keyword = nz(p.get("Keyword")).trim().toLowerCase(Locale.ROOT);
        int page = page(p);
        List<Channel> found = new ArrayList<>();
        for (Channel c : channels.values()) {
            boolean visible = "T".equals(c.type) || c.members.containsKey(me.id);
            if (!c.local && visible && (keyword.isEmpty()
                    || c.subject.toLowerCase(Locale.ROOT).contains(keyword)
                    || c.description.toLowerCase(Locale.ROOT).contains(keyword))) {
                found.add(c);
            }
        }
        found.sort(Comparator.comparingInt((Channel c) -> -c.members.size()).thenComparing(c -> c.subject));
        List<Object> rows = new ArrayList<>();
        for (Channel c : slice(found, page)) {
            rows.add(channelRow(c, me));
        }
        out.put("Results", rows);
        out.put("MaxPage", String.valueOf(maxPage(found.size())));
    }

    private void chInfo(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        Channel c = visibleChannel(p.get("CH_ID"), me);
        List<Object> friends = new ArrayList<>();
        for (String id : c.members.keySet()) {
            if (me.friends.containsKey(id)) {
                friends.add(friendRow(users.get(id), me));
            }
        }
        User owner = users.get(c.owner);
        out.put("chType", c.type);
        out.put("Subject", c.subject);
        out.put("Photo", c.photo.isEmpty() ? "" : c.photo + ".jpg");
        out.put("Description", c.description);
        out.put("OwnerName", owner == null ? "" : owner.name);
        out.put("isJoined", c.members.containsKey(me.id) ? "Y" : "N");
        out.put("Friends", friends);
    }

    private void chCreate(Map<String, String> p, byte[] photo, Map<String, Object> out) {
        User me = auth(p);
        String subject = nz(p.get("Subject"));
        String description = nz(p.get("Description"));
        String type = nz(p.get("Type"));
        checkChannelFields(subject, description, type);
        Channel c = new Channel();
        c.photo = picture("Channel", photo, false);
        c.id = "C" + nextChannelId++;
        c.subject = subject;
        c.description = description;
        c.type = type;
        c.owner = me.id;
        c.members.put(me.id, true);
        channels.put(c.id, c);
        out.put("CH_ID", c.id);
    }

    private void chEdit(Map<String, String> p, byte[] photo) {
        User me = auth(p);
        Channel c = channel(p.get("CH_ID"));
        if (!c.owner.equals(me.id)) {
            throw new Fail("302", "Only the owner can change this channel.");
        }
        String subject = nz(p.get("Subject"));
        String description = nz(p.get("Description"));
        String type = nz(p.get("Type"));
        checkChannelFields(subject, description, type);
        if (photo != null) {
            c.photo = picture("Channel", photo, false);
        }
        c.subject = subject;
        c.description = description;
        c.type = type;
    }

    private static void checkChannelFields(String subject, String description, String type) {
        if (subject.trim().length() < 3) {
            throw new Fail("203", "The channel name must be at least 3 characters long.");
        }
        if (bytes(subject) > 100) {
            throw new Fail("203", "The channel name is too long.");
        }
        if (bytes(description) > 255) {
            throw new Fail("203", "The description is too long.");
        }
        if (!type.equals("T") && !type.equals("P")) {
            throw new Fail("204", "The channel type must be T (public) or P (private).");
        }
    }

    private void chStatus(Map<String, String> p) {
        User me = auth(p);
        Channel c = channel(p.get("CH_ID"));
        String type = nz(p.get("Type"));
        boolean member = c.members.containsKey(me.id);
        switch (type) {
            case "JOIN":
                if (!member) {
                    if ("P".equals(c.type) && !c.invites.containsKey(me.id)) {
                        throw new Fail("302", "This channel is private: only invited users can join.");
                    }
                    c.members.put(me.id, true);
                }
                c.invites.remove(me.id);
                break;
            case "EXIT":
                if (!member && !c.invites.containsKey(me.id)) {
                    throw new Fail("303", "You are not in this channel.");
                }
                c.invites.remove(me.id);
                if (!c.local && c.owner.equals(me.id)) {
                    channels.remove(c.id);
                } else {
                    c.members.remove(me.id);
                }
                break;
            case "ON":
            case "OFF":
                if (!member) {
                    throw new Fail("303", "You are not in this channel.");
                }
                c.members.put(me.id, type.equals("ON"));
                break;
            default:
                throw new Fail("204", "Unknown channel status " + type + ".");
        }
    }

    private void chMembers(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        Channel c = visibleChannel(p.get("CH_ID"), me);
        List<Object> online = new ArrayList<>();
        List<Object> offline = new ArrayList<>();
        for (String id : c.members.keySet()) {
            User u = users.get(id);
            (online(u) ? online : offline).add(friendRow(u, me));
        }
        out.put("Online", online);
        out.put("Offline", offline);
    }

    private void chKick(Map<String, String> p) {
        User me = auth(p);
        Channel c = channel(p.get("CH_ID"));
        if (!c.owner.equals(me.id)) {
            throw new Fail("302", "Only the owner can remove members.");
        }
        List<String> ids = idList(p.get("Kick"));
        if (ids.isEmpty()) {
            throw new Fail("203", "Choose the members to remove.");
        }
        if (ids.contains(me.id)) {
            throw new Fail("203", "The owner cannot be removed.");
        }
        for (String id : ids) {
            c.members.remove(id);
            c.invites.remove(id);
        }
    }

    /** Invites users (Invite = "[F1002,F1003]", like chKick's Kick) to a channel the caller is in. */
    private void chInvite(Map<String, String> p) {
        User me = auth(p);
        Channel c = channel(p.get("CH_ID"));
        if (c.local) {
            throw new Fail("302", "Local channels take no invitations.");
        }
        if (!c.members.containsKey(me.id)) {
            throw new Fail("303", "You are not in this channel.");
        }
        List<String> ids = idList(p.get("Invite"));
        if (ids.isEmpty()) {
            throw new Fail("203", "Choose the friends to invite.");
        }
        for (String id : ids) {
            if (!users.containsKey(id)) {
                throw new Fail("301", "No such user: " + id + ".");
            }
        }
        for (String id : ids) {
            if (!id.equals(me.id) && !c.members.containsKey(id)) {
                c.invites.put(id, me.id);
            }
        }
    }

    private void reqRoom(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        String roomId = nz(p.get("RoomID"));
        if (roomId.isEmpty()) {
            throw new Fail("203", "No room was given.");
        }
        out.put("RoomID", roomId);
        out.put("Domain", domain);
        if (roomId.startsWith("F")) {
            User u = user(roomId);
            Link link = me.friends.get(u.id);
            out.put("Title", u.name);
            out.put("Thumbnail", thumb(u.photo));
            out.put("Online", online(u) ? "1" : "0");
            out.put("LastTalk", link != null && link.lastTalk > 0 ? String.valueOf(link.lastTalk) : "");
        } else {
            Channel c = visibleChannel(roomId, me);
            out.put("Title", c.subject);
            out.put("Thumbnail", thumb(c.photo));
            out.put("Online", String.valueOf(onlineCount(c)));
            out.put("LastTalk", c.lastTalk > 0 ? String.valueOf(c.lastTalk) : "");
        }
    }

    /*****************************************************************************
     * Friends
     *****************************************************************************/
    private void buddyList(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        Map<String, Integer> suggested = new LinkedHashMap<>();
        for (String friendId : me.friends.keySet()) {
            for (String id : users.get(friendId).friends.keySet()) {
                User u = users.get(id);
                if (u != me && relation(me, u).isEmpty() && !"Y".equals(u.hideRecommend)) {
                    suggested.merge(id, 1, Integer::sum);
                }
            }
        }
        List<Object> news = new ArrayList<>();
        for (Map.Entry<String, Integer> e : suggested.entrySet()) {
            Map<String, Object> row = friendRow(users.get(e.getKey()), me);
            row.put("Relation", e.getValue() == 1 ? "1 mutual friend" : e.getValue() + " mutual friends");
            news.add(row);
        }
        List<Object> requests = new ArrayList<>();
        for (Map.Entry<String, Long> e : me.requestsFrom.entrySet()) {
            Map<String, Object> row = friendRow(users.get(e.getKey()), me);
            row.put("RequestDate", DateTimeFormatter.ofPattern("yyyy-MM-dd")
                    .format(Instant.ofEpochSecond(e.getValue()).atZone(ZoneId.systemDefault())));
            requests.add(row);
        }
        List<Object> friends = new ArrayList<>();
        for (Map.Entry<String, Link> e : me.friends.entrySet()) {
            Link link = e.getValue();
            Map<String, Object> row = friendRow(users.get(e.getKey()), me);
            row.put("Receive", link.receive ? "Y" : "N");
            if (link.lastTalk > 0) {
                row.put("LastTalk", String.valueOf(link.lastTalk));
                row.put("SR", link.lastTalkFrom.equals(me.id) ? "S" : "R");
            }
            friends.add(row);
        }
        out.put("New", news);
        out.put("Request", requests);
        out.put("Friends", friends);
    }

    private void buddySearch(Map<String, String> p, Map<String, Object> out) {
        User me = auth(p);
        String keyword = nz(p.get("Keyword")).trim().toLowerCase(Locale.ROOT);
        int page = page(p);
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && (keyword.isEmpty()
                    || u.name.toLowerCase(Locale.ROOT).contains(keyword)
                    || u.email.toLowerCase(Locale.ROOT).contains(keyword))) {
                found.add(u);
            }
        }
        found.sort(Comparator.comparing(u -> u.name.toLowerCase(Locale.ROOT)));
        List<Object> rows = new ArrayList<>();
        for (User u : slice(found, page)) {
            rows.add(friendRow(u, me));
        }
        out.put("Results", rows);
        out.put("MaxPage", String.valueOf(maxPage(found.size())));
    }

    private void buddyRequest(Map<String, String> p) {
        User me = auth(p);
        User u = user(nz(p.get("U_ID")));
        if (u == me) {
            throw new Fail("203", "That is your own account.");
        }
        String type = nz(p.get("Type"));
        switch (type) {
            case "R":
                if (me.friends.containsKey(u.id)) {
                    break;
                }
                if (me.requestsFrom.remove(u.id) != null) {
                    befriend(me, u);
                } else {
                    u.requestsFrom.putIfAbsent(me.id, now());
                }
                break;
            case "D":
                me.friends.remove(u.id);
                u.friends.remove(me.id);
                me.requestsFrom.remove(u.id);
                u.requestsFrom.remove(me.id);
                break;
            case "ON":
            case "OFF":
                Link link = me.friends.get(u.id);
                if (link == null) {
                    throw new Fail("303", u.name + " is not your friend.");
                }
                link.receive = type.equals("ON");
                break;
            default:
                throw new Fail("204", "Unknown request type " + type + ".");
        }
    }

    private void befriend(User a, User b) {
        a.friends.putIfAbsent(b.id, new Link());
        b.friends.putIfAbsent(a.id, new Link());
        a.requestsFrom.remove(b.id);
        b.requestsFrom.remove(a.id);
    }

    /*****************************************************************************
     * Helpers
     *****************************************************************************/
    private User auth(Map<String, String> p) {
        User u = users.get(nz(p.get("ID")));
        if (u == null || u.auth == null || !u.auth.equals(p.get("Auth")) || !u.pw.equals(p.get("PW"))) {
            throw new Fail("101", "Your session has expired. Please log in again.");
        }
        u.lastSeen = now();
        return u;
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) {
            throw new Fail("301", "No such user.");
        }
        return u;
    }

    private Channel channel(String id) {
        if (nz(id).isEmpty()) {
            throw new Fail("203", "No channel was given.");
        }
        Channel c = DRIVING_ROOM.equals(id) ? drivingRoom() : channels.get(id);
        if (c == null) {
            throw new Fail("301", "This channel does not exist.");
        }
        return c;
    }

    /** The driving mode's room (the app's fixed D1000000000): public, every user a member. */
    private Channel drivingRoom() {
        Channel c = new Channel();
        c.id = DRIVING_ROOM;
        c.subject = "드라이빙";
        for (String id : users.keySet()) {
            c.members.put(id, true);
        }
        return c;
    }

    /** A channel the caller may look into: public, or private with the caller in it or invited. */
    private Channel visibleChannel(String id, User me) {
        Channel c = channel(id);
        if ("P".equals(c.type) && !c.members.containsKey(me.id) && !c.invites.containsKey(me.id)) {
            throw new Fail("302", "This channel is private.");
        }
        return c;
    }

    private String picture(String folder, byte[] photo, boolean required) {
        if (photo == null) {
            if (required) {
                throw new Fail("205", "No photo was sent.");
            }
            return "";
        }
        String base = pictures.store(folder, photo);
        if (base == null) {
            throw new Fail("205", "The photo is not a picture.");
        }
        return base;
    }

    private Map<String, Object> channelRow(Channel c, User viewer) {
        Map<String, Object> row = new LinkedHashMap<>();
        Boolean receive = c.members.get(viewer.id);
        row.put("CH_ID", c.id);
        row.put("Subject", c.subject);
        row.put("Thumbnail", thumb(c.photo));
        row.put("LastTalk", c.lastTalk > 0 ? String.valueOf(c.lastTalk) : "");
        row.put("Receive", Boolean.TRUE.equals(receive) ? "Y" : "N");
        row.put("Online", String.valueOf(onlineCount(c)));
        row.put("GeoSort", "");
        row.put("Distance", "");
        row.put("isOwner", !c.local && c.owner.equals(viewer.id) ? "Y" : "N");
        row.put("Invitor", "");
        row.put("Description", c.description);
        row.put("Members", String.valueOf(c.members.size()));
        return row;
    }

    private Map<String, Object> friendRow(User u, User viewer) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("ID", u.id);
        row.put("Name", u.name);
        row.put("Thumbnail", thumb(u.photo));
        row.put("RequestDate", "");
        row.put("Relation", relation(viewer, u));
        row.put("Domain", domain);
        row.put("SR", "");
        row.put("Receive", "");
        row.put("LastTalk", "");
        row.put("Online", online(u) ? "Y" : "N");
        row.put("Location", u.location);
        row.put("Status", "");
        return row;
    }

    /** F friends (or the viewer itself), R u asked viewer, W viewer asked u, "" none. */
    private static String relation(User viewer, User u) {
        if (viewer == u || viewer.friends.containsKey(u.id)) {
            return "F";
        }
        if (viewer.requestsFrom.containsKey(u.id)) {
            return "R";
        }
        if (u.requestsFrom.containsKey(viewer.id)) {
            return "W";
        }
        return "";
    }

    private static boolean online(User u) {
        return u.auth != null && now() - u.lastSeen < ONLINE_SECONDS;
    }

    private int onlineCount(Channel c) {
        int count = 0;
        for (String id : c.members.keySet()) {
            if (online(users.get(id))) {
                count++;
            }
        }
        return count;
    }

    private static String thumb(String base) {
        return base.isEmpty() ? "" : base + "_Q.jpg";
    }

    private static int page(Map<String, String> p) {
        try {
            int page = Integer.parseInt(nz(p.get("Page")).trim());
            if (page >= 1) {
                return page;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Fail("203", "Page must be a number from 1.");
    }

    private static <T> List<T> slice(List<T> list, int page) {
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    private static int maxPage(int count) {
        return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** "[F1002,F1003]" (the app's chKick form; quotes and spaces tolerated) to ids. */
    private static List<String> idList(String value) {
        List<String> ids = new ArrayList<>();
        for (String id : nz(value).replace("[", "").replace("]", "").replace("\"", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static double[] coordinate(String value) {
        try {
            String[] parts = nz(value).split(",");
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                return new double[] {lat, lng};
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Fail("203", "Your location is unknown.");
    }

    private static double distanceKm(Channel c, double[] here) {
        double dLat = Math.toRadians(here[0] - c.lat);
        double dLng = Math.toRadians(here[1] - c.lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(c.lat))
                * Math.cos(Math.toRadians(here[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String distanceText(double km) {
        if (km < 1) {
            return Math.round(km * 100) * 10 + "m";
        }
        return String.format(Locale.US, "%.1fkm", km);
    }

    private String token(int size) {
        byte[] data = new byte[size];
        random.nextBytes(data);
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static int bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
