/*
 * Stand-in for the app's own server (R.string.server_url), written from this app's callers:
 * helpers.NetworkHelpers' requests and the JSON that structure.Team, Poll, User and ChatMessage
 * read. An HTTP server keeping accounts and keys, teams with their members and statuses, polls,
 * suggestions and votes, chat messages with unseen counts, and merge codes in memory, answering
 * every request from that state. A team's team_url is where an invited person joins (a request to
 * it with that person's api_key). Each change of a team is announced on the team's channel
 * "team_<id>" of the push service: update_ios_chat for a chat message, update_ios_app otherwise.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * An HTTP server bound to the loopback address that keeps every account, popp, poll, suggestion,
 * vote, chat message and merge code in memory and answers the app's API paths from them. handle
 * reads the query and form params, then, while holding this object's lock, lets answer route the
 * path to one request method. Nearly every request first finds its Account by api_key and checks
 * membership or admin rights. It then changes the state, and on most changes calls changed, which
 * raises the other members' unseen counts and triggers the team's push channel. The reply is the
 * team rendered for the requesting account by teamJson, or a Refused turned into an HTTP error
 * status.
 */
public class AppServer {

    /**
     * The only statuses setStatus accepts; addMember and markFinalized also write "attending",
     * "invited", "confirmed" and "waiting_for_confirmation" directly.
     */
    private static final List<String> STATUSES = List.of("invited", "attending", "declined", "waiting_for_confirmation", "confirmed");

    /**
     * key is the api_key that account() looks accounts up by; id is the user_id shown to the app;
     * fbUid is "" when signed up without one.
     */
    static class Account { String key, name, fbUid; long id; }

    /**
     * One account's place in one team; the unseen counters are per team, raised by changed and
     * cleared by getTeam.
     */
    static class Member { Account account; boolean admin; String status; int unseenMessages, unseenNotifs; }

    static class Team {
        int id;
        /**
         * description and dateToBe start as "" so teamJson never writes a null for a popp that was
         * never edited or finalized.
         */
        String nature, name, description = "", joinToken, dateToBe = "";
        boolean finalized, fixedEvent;
        List<Member> members = new ArrayList<>();
        List<Poll> polls = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    /**
     * validated is set only by markFinalized, once one of its suggestions is validated.
     */
    static class Poll { int id; Team team; String category, question; boolean validated; List<Suggestion> suggestions = new ArrayList<>(); }

    /**
     * A LinkedHashSet of voters keeps votes in the order given and makes a second vote by the same
     * account impossible; vote() toggles membership.
     */
    static class Suggestion { int id; Poll poll; Account author; String value, contentType; JsonObject content; boolean validated; Set<Account> voters = new LinkedHashSet<>(); }

    static class Message { Account author; String value, date; }

    /** A request turned down, with its HTTP status. */
    static class Refused extends RuntimeException {
        /**
         * The HTTP status handle sends; the exception message becomes the response body.
         */
        final int status;
        Refused(int status, String why) { super(why); this.status = status; }
    }

    private final HttpServer http;
    private final PushServer push;
    private final JsonArray places;
    /**
     * Keyed by api_key, so finding the caller is one lookup.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * Insertion-ordered, so teamsOf and the id scans list popps in creation order.
     */
    private final Map<Integer, Team> teams = new LinkedHashMap<>();
    /**
     * Six-digit code to the account that asked for it; useMergeCode removes a code when it is
     * used.
     */
    private final Map<String, Account> mergeCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1;
    /**
     * These counters are shared by all teams, so poll and suggestion ids are unique server-wide
     * and poll() and suggestion() can search every team.
     */
    private int nextTeamId = 1, nextPollId = 1, nextSuggestionId = 1;

    public AppServer(int port, PushServer push, JsonArray places) throws IOException {
        this.push = push;
        this.places = places;
        // Backlog 0 lets the JDK pick its default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            // The params are read outside the lock; only the work on shared state in answer is
            // serialized.
            Map<String, String> params = params(exchange);
            // The links handed out point where the request came to.
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            // One lock around all routing and state changes, so concurrent requests never see
            // half-built teams or race on the id counters.
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), params, base).toString();
            }
        } catch (Refused e) {
            status = e.status;
            answer = e.getMessage();
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 400;
            answer = e.toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        // The length sent is the byte count of the UTF-8 body, not the character count.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's and the form body's params. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The query is parsed before the body, so a key given in both ends with the body's value.
        for (String form : new String[] { exchange.getRequestURI().getRawQuery(), body }) {
            if (form == null || form.isEmpty()) continue;
            for (String pair : form.split("&")) {
                // The limit 2 keeps any further "=" inside the value; a pair without "=" maps its
                // key to "".
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private JsonElement answer(String path, Map<String, String> p, String base) {
        // The join path carries the team's token after "/join/", so it is matched by prefix before
        // the exact-path switch.
        if (path.startsWith("/join/")) return join(path.substring("/join/".length()), account(p), base);
        switch (path) {
            case "/api/users/create": return createAccount(p, base);
            case "/api/users/name": return rename(account(p), p, base);
            case "/api/teams/all": return teamsOf(account(p), base);
            case "/api/teams/create": return createTeam(account(p), p, base);
            case "/api/teams/get": return getTeam(account(p), p, base);
            case "/api/teams/edit": return editTeam(account(p), p, base);
            case "/api/teams/finalize": return finalizeTeam(account(p), p, base);
            case "/api/members/status": return setStatus(account(p), p, base);
            case "/api/messages/create": return postMessage(account(p), p, base);
            case "/api/votes/toggle": return vote(account(p), p, base);
            case "/api/suggestions/create": return addSuggestion(account(p), p, base);
            case "/api/suggestions/delete": return deleteSuggestion(account(p), p, base);
            // The only path that needs no api_key.
            case "/api/places/search": return searchPlaces(p);
            case "/api/places/pick": return pickPlace(account(p), p, base);
            case "/api/merge/new": return newMergeCode(account(p));
            case "/api/merge/use": return useMergeCode(account(p), p, base);
        }
        throw new Refused(404, "unknown request " + path);
    }

    // ---- requests

    /** Signing in again with a Facebook id finds the account made with it. */
    private JsonObject createAccount(Map<String, String> p, String base) {
        // An empty fbUid never matches, so each sign-up without one makes a fresh account.
        String fbUid = p.getOrDefault("fbUid", "");
        for (Account account : accounts.values()) {
            if (!fbUid.isEmpty() && account.fbUid.equals(fbUid)) return session(account, base);
        }
        Account account = new Account();
        account.id = nextUserId++;
        account.key = newToken();
        account.name = p.get("fullName");
        account.fbUid = fbUid;
        accounts.put(account.key, account);
        return session(account, base);
    }

    /**
     * Every popp the account belongs to is told of the new name, then the caller gets their full
     * team list back.
     */
    private JsonArray rename(Account account, Map<String, String> p, String base) {
        account.name = p.get("full_name");
        for (Team team : teams.values()) {
            if (memberOrNull(team, account) != null) changed(team, account, false);
        }
        return teamsOf(account, base);
    }

    private JsonObject createTeam(Account account, Map<String, String> p, String base) {
        Team team = new Team();
        team.id = nextTeamId++;
        team.nature = p.get("team_nature");
        // A missing or empty name falls back to the team's nature.
        team.name = p.getOrDefault("name", "").isEmpty() ? team.nature : p.get("name");
        team.joinToken = newToken();
        // The creator is the only admin and starts as attending.
        addMember(team, account, true, "attending");
        // Each new popp gets these three polls in this order; pollJson and the app rely on the
        // category strings.
        Poll dates = addPoll(team, "date", "When?");
        Poll times = addPoll(team, "starting_time", "What time?");
        Poll placesPoll = addPoll(team, "place", "Where?");
        // "yyyy-MM-dd" or "yyyy-MM-dd kk:mm": the day goes to the date poll, the time to the time poll.
        for (JsonElement date : JsonParser.parseString(p.get("dates")).getAsJsonArray()) {
            String[] dayAndTime = date.getAsString().split(" ");
            // Days and times are deduplicated on their own, so two entries on the same day with
            // different times give one date and two times.
            if (!hasValue(dates, dayAndTime[0])) addSuggestion(dates, account, dayAndTime[0]);
            if (dayAndTime.length > 1 && !hasValue(times, dayAndTime[1])) addSuggestion(times, account, dayAndTime[1]);
        }
        for (JsonElement element : JsonParser.parseString(p.get("places")).getAsJsonArray()) {
            JsonObject place = element.getAsJsonObject();
            // A place from the place list is looked up by its _id and stored with coordinates; any
            // other entry becomes a plain text suggestion of its value.
            if (place.has("type") && place.get("type").getAsString().equals("GooglePlace"))
                addPlaceSuggestion(placesPoll, account, place("_id", place.get("id").getAsString()));
            else
                addSuggestion(placesPoll, account, place.get("value").getAsString());
        }
        // The team is stored only after its polls are filled, so a bad dates or places param
        // refuses the request before anything is kept.
        teams.put(team.id, team);
        // A fixed event is decided at once: what was given is what is validated.
        if ("1".equals(p.get("team_is_validated"))) {
            team.fixedEvent = true;
            for (Poll poll : team.polls) {
                // Every given suggestion is validated, so with several dates the date to be ends
                // as the last of them in markFinalized.
                for (Suggestion suggestion : poll.suggestions) suggestion.validated = true;
            }
            markFinalized(team);
        }
        return teamJson(team, account, base);
    }

    /** Reading a team marks its notifications seen, and its messages when asked. */
    private JsonObject getTeam(Account account, Map<String, String> p, String base) {
        Team team = team(p.get("teamId"));
        Member member = member(team, account);
        // Notifications are cleared on every read, messages only when the app says the chat was
        // shown.
        member.unseenNotifs = 0;
        if ("true".equals(p.get("messages_have_been_seen"))) member.unseenMessages = 0;
        return teamJson(team, account, base);
    }

    private JsonObject editTeam(Account account, Map<String, String> p, String base) {
        // Only admins may edit; both name and description are overwritten by whatever is sent,
        // including a missing value.
        Team team = team(p.get("teamId"));
        admin(team, account);
        team.name = p.get("name");
        team.description = p.get("description");
        changed(team, account, false);
        return teamJson(team, account, base);
    }

    /** Validates the chosen suggestions and the new values of empty polls, then closes the votes. */
    private JsonObject finalizeTeam(Account account, Map<String, String> p, String base) {
        Team team = team(p.get("teamId"));
        admin(team, account);
        for (JsonElement id : JsonParser.parseString(p.get("validatedSuggestionsIds")).getAsJsonArray()) {
            Suggestion suggestion = suggestion(id.getAsString());
            if (suggestion.poll.team != team) throw new Refused(400, "suggestion " + id + " is not in this popp");
            // One validated suggestion per poll.
            for (Suggestion other : suggestion.poll.suggestions) other.validated = false;
            suggestion.validated = true;
        }
        for (JsonElement element : JsonParser.parseString(p.get("newSuggestions")).getAsJsonArray()) {
            JsonObject newSuggestion = element.getAsJsonObject();
            Poll poll = poll(newSuggestion.get("poll_id").getAsString());
            if (poll.team != team) throw new Refused(400, "poll " + poll.id + " is not in this popp");
            // Values for polls without a choice are added as new suggestions by the caller and
            // validated at once, alongside whatever that poll already had validated.
            addSuggestion(poll, account, newSuggestion.get("value").getAsString()).validated = true;
        }
        if (p.containsKey("description")) team.description = p.get("description");
        // markFinalized must run after all validation above, as it reads the validated flags to
        // set poll.validated and dateToBe.
        markFinalized(team);
        changed(team, account, false);
        return teamJson(team, account, base);
    }

    private JsonObject setStatus(Account account, Map<String, String> p, String base) {
        Team team = team(p.get("teamId"));
        // Membership is checked before the status is validated, so an outsider gets 403 even with
        // a bad status.
        Member member = member(team, account);
        if (!STATUSES.contains(p.get("status"))) throw new Refused(400, "unknown status " + p.get("status"));
        member.status = p.get("status");
        changed(team, account, false);
        return teamJson(team, account, base);
    }

    private JsonObject postMessage(Account account, Map<String, String> p, String base) {
        Team team = team(p.get("teamId"));
        // Called for its check only: a non-member is refused with 403.
        member(team, account);
        Message message = new Message();
        message.author = account;
        message.value = p.get("value");
        // The app reads message dates as UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        message.date = format.format(new Date());
        team.messages.add(message);
        // true raises unseenMessages rather than unseenNotifs and uses the chat push event.
        changed(team, account, true);
        return teamJson(team, account, base);
    }

    /** Votes for the suggestion, or takes the vote back. */
    private JsonObject vote(Account account, Map<String, String> p, String base) {
        Suggestion suggestion = suggestion(p.get("suggestionId"));
        Team team = suggestion.poll.team;
        member(team, account);
        // remove returns false when the account had not voted, and only then is the vote added;
        // one request either casts or withdraws.
        if (!suggestion.voters.remove(account)) suggestion.voters.add(account);
        changed(team, account, false);
        return teamJson(team, account, base);
    }

    private JsonObject addSuggestion(Account account, Map<String, String> p, String base) {
        Poll poll = poll(p.get("pollId"));
        member(poll.team, account);
        // An empty or missing value is refused here, unlike the value-less paths of createTeam and
        // finalizeTeam.
        if (p.getOrDefault("value", "").isEmpty()) throw new Refused(400, "a suggestion needs a value");
        addSuggestion(poll, account, p.get("value"));
        changed(poll.team, account, false);
        return teamJson(poll.team, account, base);
    }

    /** Its author or an admin may delete a suggestion, except a popp's last date. */
    private JsonObject deleteSuggestion(Account account, Map<String, String> p, String base) {
        Suggestion suggestion = suggestion(p.get("suggestionId"));
        Poll poll = suggestion.poll;
        // The author passes without the admin lookup; anyone else must be a member with admin set,
        // or member() throws first.
        if (suggestion.author != account && !member(poll.team, account).admin) throw new Refused(403, "only its author or an admin may delete a suggestion");
        // A date poll with one suggestion keeps it; place and time polls may be emptied.
        if (poll.category.equals("date") && poll.suggestions.size() <= 1) throw new Refused(409, "a popp keeps at least one date");
        poll.suggestions.remove(suggestion);
        changed(poll.team, account, false);
        return teamJson(poll.team, account, base);
    }

    /** Places whose name or address holds the input, the nearest first when a position is given. */
    private JsonArray searchPlaces(Map<String, String> p) {
        // An empty input is contained in every name, so it matches all places, of which the first
        // five are returned.
        String input = p.getOrDefault("input", "").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            if ((name(place) + " " + address(place)).toLowerCase().contains(input)) found.add(place);
        }
        if (p.containsKey("lat") && p.containsKey("lng")) {
            double lat = Double.parseDouble(p.get("lat"));
            double lng = Double.parseDouble(p.get("lng"));
            // Sorted by squared difference in degrees, not by ground distance; for a caller at
            // 48.85, 2.35, a place at 48.86, 2.36 scores 0.0002 and ranks before one at 48.90,
            // 2.35 scoring 0.0025.
            found.sort(Comparator.comparingDouble(place -> Math.pow(place.get("latitude").getAsDouble() - lat, 2) + Math.pow(place.get("longitude").getAsDouble() - lng, 2)));
        }
        JsonArray results = new JsonArray();
        // At most five results, after filtering and sorting.
        for (JsonObject place : found.subList(0, Math.min(5, found.size()))) {
            JsonObject result = new JsonObject();
            result.addProperty("description", name(place) + ", " + address(place));
            result.addProperty("reference", place.get("reference").getAsString());
            result.addProperty("_id", place.get("_id").getAsString());
            results.add(result);
        }
        return results;
    }

    /** With a pollId the place becomes a suggestion of that poll; without, the place is the answer. */
    private JsonElement pickPlace(Account account, Map<String, String> p, String base) {
        // An unknown reference is refused with 404 before any poll is looked at.
        JsonObject place = place("reference", p.get("reference"));
        if (!p.containsKey("pollId")) return place;
        Poll poll = poll(p.get("pollId"));
        member(poll.team, account);
        addPlaceSuggestion(poll, account, place);
        changed(poll.team, account, false);
        return teamJson(poll.team, account, base);
    }

    private JsonObject newMergeCode(Account account) {
        // Always six digits with leading zeros, 000000 to 999999; asking again can yield a code
        // already held, which then points to the newer account.
        String code = String.format("%06d", random.nextInt(1000000));
        mergeCodes.put(code, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("merge_code", code);
        return answer;
    }

    /**
     * The device giving the code moves onto the code's account, bringing along the popps that
     * account is not in yet.
     */
    private JsonObject useMergeCode(Account account, Map<String, String> p, String base) {
        // remove makes every code single-use, even when the merge moves nothing.
        Account target = mergeCodes.remove(p.get("merge_code"));
        if (target == null) throw new Refused(404, "unknown merge code");
        for (Team team : teams.values()) {
            Member member = memberOrNull(team, account);
            // A popp the target already belongs to is left alone, so the old account stays a
            // member there; when target equals the caller nothing moves.
            if (target == account || member == null || memberOrNull(team, target) != null) continue;
            // Re-pointing the Member keeps its admin flag, status and unseen counts for the target
            // account.
            member.account = target;
            for (Poll poll : team.polls) {
                for (Suggestion suggestion : poll.suggestions) {
                    if (suggestion.author == account) suggestion.author = target;
                    // The vote moves only if the old account had voted; if both had voted, the set
                    // keeps a single entry for the target.
                    if (suggestion.voters.remove(account)) suggestion.voters.add(target);
                }
            }
            for (Message message : team.messages) {
                if (message.author == account) message.author = target;
            }
            changed(team, target, false);
        }
        return session(target, base);
    }

    /** An invited person joins the popp through its team_url. */
    private JsonObject join(String joinToken, Account account, String base) {
        for (Team team : teams.values()) {
            // The token from the team_url path is compared against each team; no match gives 404.
            if (!team.joinToken.equals(joinToken)) continue;
            // Joining twice is harmless: an existing member just gets the team back with no change
            // or push.
            if (memberOrNull(team, account) == null) {
                addMember(team, account, false, "invited");
                changed(team, account, false);
            }
            return teamJson(team, account, base);
        }
        throw new Refused(404, "no popp at this address");
    }

    // ---- state

    private void addMember(Team team, Account account, boolean admin, String status) {
        Member member = new Member();
        member.account = account;
        member.admin = admin;
        member.status = status;
        team.members.add(member);
    }

    private Poll addPoll(Team team, String category, String question) {
        Poll poll = new Poll();
        poll.id = nextPollId++;
        poll.team = team;
        poll.category = category;
        poll.question = question;
        team.polls.add(poll);
        return poll;
    }

    private Suggestion addSuggestion(Poll poll, Account author, String value) {
        Suggestion suggestion = new Suggestion();
        suggestion.id = nextSuggestionId++;
        suggestion.poll = poll;
        suggestion.author = author;
        suggestion.value = value;
        // Date polls get type "Date" and a datetime in their content; every other poll, times
        // included, gets "Text". Name and address start empty so the app always finds both keys.
        suggestion.contentType = poll.category.equals("date") ? "Date" : "Text";
        suggestion.content = new JsonObject();
        suggestion.content.addProperty("name", "");
        suggestion.content.addProperty("address", "");
        if (poll.category.equals("date")) suggestion.content.addProperty("datetime", value);
        poll.suggestions.add(suggestion);
        return suggestion;
    }

    private void addPlaceSuggestion(Poll poll, Account author, JsonObject place) {
        // The place's name doubles as the suggestion value; the content keys are then overwritten
        // with the place's details.
        Suggestion suggestion = addSuggestion(poll, author, name(place));
        suggestion.contentType = "GooglePlace";
        suggestion.content.addProperty("name", name(place));
        suggestion.content.addProperty("address", address(place));
        suggestion.content.add("latitude", place.get("latitude"));
        suggestion.content.add("longitude", place.get("longitude"));
        suggestion.content.add("reference", place.get("reference"));
        suggestion.content.add("google_place_id", place.get("_id"));
    }

    private static boolean hasValue(Poll poll, String value) {
        for (Suggestion suggestion : poll.suggestions) {
            // Exact string match, so the same day written differently counts as new.
            if (suggestion.value.equals(value)) return true;
        }
        return false;
    }

    /**
     * Polls with a validated suggestion are validated, the date to be is the validated date, the
     * admin is confirmed and those attending are asked to confirm.
     */
    private static void markFinalized(Team team) {
        // Finalizing again later re-runs all of this, so any member who went back to attending is
        // asked to confirm again.
        team.finalized = true;
        for (Poll poll : team.polls) {
            for (Suggestion suggestion : poll.suggestions) {
                if (!suggestion.validated) continue;
                poll.validated = true;
                // With several validated dates, the last one in list order wins.
                if (poll.category.equals("date")) team.dateToBe = suggestion.value;
            }
        }
        for (Member member : team.members) {
            // Every admin, whatever their status, becomes confirmed; invited and declined members
            // keep their status.
            if (member.admin) member.status = "confirmed";
            else if (member.status.equals("attending")) member.status = "waiting_for_confirmation";
        }
    }

    /** Counts the change as unseen for the other members and announces it on the team's channel. */
    private void changed(Team team, Account actor, boolean chat) {
        for (Member member : team.members) {
            // The actor's own counters never rise; every other member gains one message or one
            // notification.
            if (member.account == actor) continue;
            if (chat) member.unseenMessages++;
            else member.unseenNotifs++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("team_id", team.id);
        // The payload is only the team id; the app is expected to fetch the team again to see the
        // change.
        push.trigger("team_" + team.id, chat ? "update_ios_chat" : "update_ios_app", data);
    }

    private String newToken() {
        // 80 random bits written in base 36, at most 16 characters; used for api keys and join
        // tokens.
        return new BigInteger(80, random).toString(36);
    }

    // ---- lookups, refusing what is not there

    private Account account(Map<String, String> p) {
        // A missing api_key gives a null lookup and so the same 403 as a wrong one.
        Account account = accounts.get(p.get("api_key"));
        if (account == null) throw new Refused(403, "unknown api_key");
        return account;
    }

    private Team team(String id) {
        // A missing or non-numeric id throws a NumberFormatException, which handle answers with
        // 400 rather than 404.
        Team team = teams.get(Integer.parseInt(id));
        if (team == null) throw new Refused(404, "no popp " + id);
        return team;
    }

    private Poll poll(String id) {
        for (Team team : teams.values()) {
            for (Poll poll : team.polls) {
                // The id is parsed inside the loop, so a non-numeric id gives 400 when any poll
                // exists and 404 when none does; suggestion() behaves the same way.
                if (poll.id == Integer.parseInt(id)) return poll;
            }
        }
        throw new Refused(404, "no poll " + id);
    }

    private Suggestion suggestion(String id) {
        for (Team team : teams.values()) {
            for (Poll poll : team.polls) {
                for (Suggestion suggestion : poll.suggestions) {
                    if (suggestion.id == Integer.parseInt(id)) return suggestion;
                }
            }
        }
        throw new Refused(404, "no suggestion " + id);
    }

    private JsonObject place(String key, String value) {
        for (JsonElement element : places) {
            // Each place in the list must have the key being searched, or the lookup throws and
            // handle answers 400.
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) return element.getAsJsonObject();
        }
        throw new Refused(404, "no place " + value);
    }

    private static Member memberOrNull(Team team, Account account) {
        for (Member member : team.members) {
            // Accounts are compared by identity; each Account object is created once and kept in
            // accounts.
            if (member.account == account) return member;
        }
        return null;
    }

    private static Member member(Team team, Account account) {
        Member member = memberOrNull(team, account);
        if (member == null) throw new Refused(403, "not a member of popp " + team.id);
        return member;
    }

    private static Member admin(Team team, Account account) {
        Member member = member(team, account);
        if (!member.admin) throw new Refused(403, "only an admin of popp " + team.id + " may do this");
        return member;
    }

    private static String name(JsonObject place) {
        return place.get("name").getAsString();
    }

    private static String address(JsonObject place) {
        return place.get("address").getAsString();
    }

    // ---- answers, in the JSON the app's structure classes read

    private JsonObject session(Account account, String base) {
        JsonObject session = new JsonObject();
        // Returned on sign-up and merge so the app stores the key and all the account's popps in
        // one answer.
        session.addProperty("api_key", account.key);
        session.add("teams", teamsOf(account, base));
        return session;
    }

    private JsonArray teamsOf(Account account, String base) {
        JsonArray json = new JsonArray();
        for (Team team : teams.values()) {
            if (memberOrNull(team, account) != null) json.add(teamJson(team, account, base));
        }
        return json;
    }

    /** The team as the viewer sees it (my_user_id, my_vote, i_own_it, unseen counts). */
    private JsonObject teamJson(Team team, Account viewer, String base) {
        // The viewer must be a member; callers have checked this or just added them, and member()
        // refuses otherwise.
        Member me = member(team, viewer);
        JsonObject json = new JsonObject();
        json.addProperty("team_nature", team.nature);
        json.addProperty("team_id", team.id);
        json.addProperty("name", team.name);
        // Built from the Host the request came to, so the link works for whoever reached this
        // server.
        json.addProperty("team_url", base + "join/" + team.joinToken);
        json.addProperty("description", team.description);
        json.addProperty("my_user_id", viewer.id);
        JsonArray polls = new JsonArray();
        for (Poll poll : team.polls) polls.add(pollJson(poll, viewer));
        json.add("polls", polls);
        JsonArray members = new JsonArray();
        for (Member member : team.members) {
            JsonObject user = userJson(member.account);
            user.addProperty("admin", member.admin);
            user.addProperty("status", member.status);
            user.addProperty("name", member.account.name);
            // The first space-separated word of the name, so "Ana Lima" gives "Ana"; a member
            // whose name is null makes this throw and the request is answered with 400.
            user.addProperty("first_name", member.account.name.split(" ")[0]);
            members.add(user);
        }
        json.add("members", members);
        json.addProperty("finalized", team.finalized);
        json.addProperty("date_to_be", team.dateToBe);
        json.addProperty("is_fixed_event", team.fixedEvent);
        json.addProperty("unseen_messages_nb", me.unseenMessages);
        json.addProperty("unseen_notifications_number", me.unseenNotifs);
        JsonArray messages = new JsonArray();
        for (Message message : team.messages) {
            JsonObject messageJson = userJson(message.author);
            messageJson.addProperty("value", message.value);
            messageJson.addProperty("date", message.date);
            messageJson.addProperty("author", message.author.name);
            messages.add(messageJson);
        }
        json.add("messages", messages);
        return json;
    }

    private static JsonObject pollJson(Poll poll, Account viewer) {
        // Everyone but declined members counts toward the ratio, invited ones included.
        int notDeclined = 0;
        for (Member member : poll.team.members) {
            if (!member.status.equals("declined")) notDeclined++;
        }
        JsonObject json = new JsonObject();
        json.addProperty("poll_id", poll.id);
        json.addProperty("has_map", poll.category.equals("place"));
        json.addProperty("validated", poll.validated);
        json.addProperty("question", poll.question);
        json.addProperty("poll_category", poll.category);
        JsonArray suggestions = new JsonArray();
        for (Suggestion suggestion : poll.suggestions) {
            JsonObject s = new JsonObject();
            s.addProperty("suggestion_id", suggestion.id);
            s.addProperty("value", suggestion.value);
            // Integer percent, rounded down: 2 voters out of 3 members not declined gives 200 / 3
            // = 66; the max with 1 keeps an all-declined popp from dividing by zero.
            s.addProperty("yes_answer_ratio", suggestion.voters.size() * 100 / Math.max(1, notDeclined));
            s.addProperty("author", suggestion.author.name);
            JsonArray votes = new JsonArray();
            for (Account voter : suggestion.voters) {
                JsonObject vote = userJson(voter);
                vote.addProperty("author", voter.name);
                votes.add(vote);
            }
            s.add("votes", votes);
            s.addProperty("my_vote", suggestion.voters.contains(viewer));
            s.addProperty("suggestion_content_type", suggestion.contentType);
            s.addProperty("validated", suggestion.validated);
            s.addProperty("i_own_it", suggestion.author == viewer);
            // The content object itself is added, not a copy.
            s.add("suggestion_content", suggestion.content);
            suggestions.add(s);
        }
        json.add("suggestions", suggestions);
        return json;
    }

    private static JsonObject userJson(Account account) {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", account.id);
        // An empty fbUid is sent as "" for accounts made without one.
        json.addProperty("fb_uid", account.fbUid);
        return json;
    }
}
