/*
 * Stand-in for the Google Calendar API v3 server, for hosts and tests on machines that have no
 * such server. It serves, in-process on 127.0.0.1, the calls the app makes through the calendar
 * client library (root URL http://127.0.0.1:<port>/, service path calendar/v3/):
 *   GET    users/me/calendarList
 *   GET    calendars/{calendarId}/events   (timeMin, timeMax, maxResults, orderBy, singleEvents)
 *   POST   calendars/{calendarId}/events
 *   PUT    calendars/{calendarId}/events/{eventId}
 *   DELETE calendars/{calendarId}/events/{eventId}
 * Bodies are read and written with the library's own model classes. State is kept in memory, per
 * account; the account is the one the bearer token names: "Authorization: Bearer token:<account>"
 * (the token the device stand-in stubs.device.ShadowGoogleAuthUtil hands out).
 *
 * Repeating events carry one rule "RRULE:FREQ=DAILY|WEEKLY|MONTHLY|YEARLY" with no other parts.
 * With singleEvents=true they are expanded into instances with the id
 * <seriesId>_<yyyyMMdd'T'HHmmss'Z'> (UTC start), or <seriesId>_<yyyyMMdd> for all-day events. A
 * changed or deleted instance is stored as an event of its own under the instance id, with
 * recurringEventId and originalStartTime, and status "cancelled" once deleted.
 */
package stubs.calendar;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public final class CalendarServer {

    private static final String SERVICE_PATH = "/calendar/v3/";
    private static final String TOKEN_PREFIX = "Bearer token:";
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final DateTimeFormatter INSTANCE_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    private static final DateTimeFormatter INSTANCE_DATE = DateTimeFormatter.BASIC_ISO_DATE;
    /** Steps a series is walked at most, so a far-off window cannot loop for ever. */
    private static final int MAX_STEPS = 200_000;

    /** account -> calendar id -> calendar, in the order they were made. */
    private final Map<String, Map<String, StoredCalendar>> accounts = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private long nextId = 1;
    private HttpServer server;

    private static final class StoredCalendar {
        CalendarListEntry entry;
        /** event id -> event: plain events, series, and changed or cancelled instances. */
        final Map<String, Event> events = new LinkedHashMap<>();
        ZoneId zone() {
            return ZoneId.of(entry.getTimeZone());
        }
    }

    /** An answer other than 2xx, sent as the API's JSON error body. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String reason;
        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    // ---------------------------------------------------------------- Java API for hosts/tests

    /** Starts serving on 127.0.0.1:port; port 0 takes a free port (see {@link #port()}). */
    public synchronized CalendarServer start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0); // outside the lock: it waits for a request that may be waiting for it
        }
    }

    /** The port actually bound. */
    public synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", the root URL for the calendar client. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Adds (or replaces) a calendar of the account; accessRole is e.g. owner, writer or reader. */
    public synchronized CalendarListEntry addCalendar(String account, String id, String summary, String accessRole) {
        Map<String, StoredCalendar> calendars = calendarsOf(account);
        StoredCalendar calendar = calendars.get(id);
        if (calendar == null) {
            calendar = new StoredCalendar();
            calendars.put(id, calendar);
        }
        calendar.entry = new CalendarListEntry()
                .setKind("calendar#calendarListEntry")
                .setId(id)
                .setSummary(summary)
                .setAccessRole(accessRole)
                .setTimeZone(TimeZone.getDefault().getID());
        return calendar.entry.clone();
    }

    /**
     * Stores an event straight into a calendar, as if someone had made it there: keeps the id,
     * creator and organizer it has, and fills in those missing. Answers the stored event.
     */
    public synchronized Event putEvent(String account, String calendarId, Event event) {
        StoredCalendar calendar = calendarsOf(account).get(calendarId);
        if (calendar == null) {
            throw new IllegalArgumentException("no calendar " + calendarId + " for " + account);
        }
        try {
            ruleOf(event);
        } catch (ApiError e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return store(account, calendar, event.clone()).clone();
    }

    /** The events stored in a calendar, unexpanded, including changed and cancelled instances. */
    public synchronized List<Event> events(String account, String calendarId) {
        StoredCalendar calendar = calendarsOf(account).get(calendarId);
        if (calendar == null) {
            throw new IllegalArgumentException("no calendar " + calendarId + " for " + account);
        }
        List<Event> copies = new ArrayList<>();
        for (Event event : calendar.events.values()) {
            copies.add(event.clone());
        }
        return copies;
    }

    /**
     * What was called, one line per request: "METHOD path", the path decoded, followed by
     * " by <account>" when the request named one.
     */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            try {
                String answer = route(exchange);
                status = answer == null ? 204 : 200;
                body = answer;
            } catch (ApiError e) {
                status = e.code;
                body = errorBody(e);
            } catch (IOException | IllegalArgumentException e) {
                status = 400;
                body = errorBody(new ApiError(400, "parseError", "Parse Error: " + e.getMessage()));
            }
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Answers the JSON to send with 200, or null for 204. */
    private synchronized String route(HttpExchange exchange) throws ApiError, IOException {
        String method = exchange.getRequestMethod();
        List<String> segments = new ArrayList<>();
        for (String raw : exchange.getRequestURI().getRawPath().split("/")) {
            if (!raw.isEmpty()) {
                segments.add(decodeSegment(raw));
            }
        }
        String account = accountOf(exchange);
        requestLog.add(method + " /" + String.join("/", segments) + (account == null ? "" : " by " + account));

        if (segments.size() < 2 || !segments.get(0).equals("calendar") || !segments.get(1).equals("v3")) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        List<String> path = segments.subList(2, segments.size());
        if (account == null) {
            throw new ApiError(401, "required", "Request is missing required authentication credential.");
        }
        Map<String, StoredCalendar> calendars = calendarsOf(account);

        if (path.equals(Arrays.asList("users", "me", "calendarList")) && method.equals("GET")) {
            List<CalendarListEntry> items = new ArrayList<>();
            for (StoredCalendar calendar : calendars.values()) {
                items.add(calendar.entry.clone());
            }
            return JSON.toPrettyString(new CalendarList().setKind("calendar#calendarList").setItems(items));
        }
        if (path.size() < 3 || !path.get(0).equals("calendars") || !path.get(2).equals("events") || path.size() > 4) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        StoredCalendar calendar = calendars.get(path.get(1));
        if (calendar == null) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        if (path.size() == 3 && method.equals("GET")) {
            return JSON.toPrettyString(list(calendar, queryOf(exchange)));
        }
        if (!method.equals("GET") && !"owner".equals(calendar.entry.getAccessRole())
                && !"writer".equals(calendar.entry.getAccessRole())) {
            throw new ApiError(403, "requiredAccessLevel", "You need to have writer access to this calendar.");
        }
        if (path.size() == 3 && method.equals("POST")) {
            Event event = readEvent(exchange);
            ruleOf(event);
            event.setCreator(null).setOrganizer(null).setRecurringEventId(null).setOriginalStartTime(null);
            return JSON.toPrettyString(store(account, calendar, event));
        }
        if (path.size() == 4 && method.equals("PUT")) {
            return JSON.toPrettyString(update(account, calendar, path.get(3), readEvent(exchange)));
        }
        if (path.size() == 4 && method.equals("DELETE")) {
            delete(calendar, path.get(3));
            return null;
        }
        throw new ApiError(405, "httpMethodNotAllowed", "Method Not Allowed");
    }

    private static String accountOf(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith(TOKEN_PREFIX)
                || authorization.length() == TOKEN_PREFIX.length()) {
            return null;
        }
        return authorization.substring(TOKEN_PREFIX.length());
    }

    private static Event readEvent(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        Event event = JSON.createJsonParser(in, StandardCharsets.UTF_8).parse(Event.class);
        if (event == null) {
            throw new IOException("no event in the body");
        }
        return event;
    }

    private static Map<String, String> queryOf(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.put(name, value);
            }
        }
        return query;
    }

    /** Percent-decodes one path segment; a '+' stays a '+' in a path. */
    private static String decodeSegment(String raw) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length()) {
                bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String errorBody(ApiError e) throws IOException {
        GenericJson detail = new GenericJson();
        detail.put("domain", "global");
        detail.put("reason", e.reason);
        detail.put("message", e.getMessage());
        GenericJson error = new GenericJson();
        error.put("code", e.code);
        error.put("message", e.getMessage());
        error.put("errors", Collections.singletonList(detail));
        GenericJson body = new GenericJson();
        body.put("error", error);
        return JSON.toPrettyString(body);
    }

    // ---------------------------------------------------------------- state

    private Map<String, StoredCalendar> calendarsOf(String account) {
        Map<String, StoredCalendar> calendars = accounts.get(account);
        if (calendars == null) {
            calendars = new LinkedHashMap<>();
            accounts.put(account, calendars);
            addCalendar(account, account, account, "owner");
            calendars.get(account).entry.setPrimary(true);
        }
        return calendars;
    }

    /** Stores an event, giving it an id, a creator and an organizer (the account) if it lacks them. */
    private Event store(String account, StoredCalendar calendar, Event event) {
        if (event.getId() == null || event.getId().isEmpty()) {
            event.setId(String.format("ev%08d", nextId++));
        }
        if (event.getCreator() == null) {
            event.setCreator(new Event.Creator().setEmail(account));
        }
        if (event.getOrganizer() == null) {
            event.setOrganizer(new Event.Organizer().setEmail(account));
        }
        if (event.getStatus() == null) {
            event.setStatus("confirmed");
        }
        event.setKind("calendar#event");
        calendar.events.put(event.getId(), event);
        return event;
    }

    private Event update(String account, StoredCalendar calendar, String id, Event event) throws ApiError {
        Event old = calendar.events.get(id);
        Event series = null;
        DateTime originalStart = null;
        if (old == null) {
            series = seriesOfInstance(calendar, id);
            originalStart = instanceStart(id);
        } else if (old.getRecurringEventId() != null) {
            series = calendar.events.get(old.getRecurringEventId());
        }
        Event from = old != null ? old : series;
        event.setId(id)
                .setCreator(from.getCreator())
                .setOrganizer(from.getOrganizer())
                .setStatus("confirmed");
        if (series != null) {
            // One instance of a series: it keeps its place in the series and repeats no further.
            event.setRecurringEventId(series.getId()).setRecurrence(null);
            if (old != null) {
                event.setOriginalStartTime(old.getOriginalStartTime());
            } else {
                event.setOriginalStartTime(timeLike(series.getStart(), originalStart));
            }
        } else {
            event.setRecurringEventId(null).setOriginalStartTime(null);
            ruleOf(event);
        }
        return store(account, calendar, event);
    }

    private void delete(StoredCalendar calendar, String id) throws ApiError {
        Event old = calendar.events.get(id);
        if (old != null && old.getRecurringEventId() == null) {
            // A plain event or a whole series, with every changed or cancelled instance of it.
            calendar.events.remove(id);
            calendar.events.values().removeIf(e -> id.equals(e.getRecurringEventId()));
        } else if (old != null) {
            old.setStatus("cancelled");
        } else {
            Event series = seriesOfInstance(calendar, id);
            calendar.events.put(id, new Event()
                    .setKind("calendar#event")
                    .setId(id)
                    .setStatus("cancelled")
                    .setRecurringEventId(series.getId())
                    .setOriginalStartTime(timeLike(series.getStart(), instanceStart(id))));
        }
    }

    // ---------------------------------------------------------------- listing and expansion

    private Events list(StoredCalendar calendar, Map<String, String> query) throws ApiError {
        Long timeMin = query.containsKey("timeMin") ? DateTime.parseRfc3339(query.get("timeMin")).getValue() : null;
        Long timeMax = query.containsKey("timeMax") ? DateTime.parseRfc3339(query.get("timeMax")).getValue() : null;
        int maxResults = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 250;
        boolean singleEvents = "true".equals(query.get("singleEvents"));
        ZoneId zone = calendar.zone();
        List<Event> items = new ArrayList<>();
        for (Event event : calendar.events.values()) {
            if ("cancelled".equals(event.getStatus())) {
                continue;
            }
            if (event.getRecurrence() == null) {
                if ((timeMax == null || millis(event.getStart(), zone) < timeMax)
                        && (timeMin == null || millis(event.getEnd(), zone) > timeMin)) {
                    items.add(event.clone());
                }
            } else if (!singleEvents) {
                if (timeMax == null || millis(event.getStart(), zone) < timeMax) {
                    items.add(event.clone());
                }
            } else {
                expand(calendar, event, timeMin, timeMax, maxResults, items);
            }
        }
        if (singleEvents) {
            items.sort(Comparator.comparingLong(e -> millis(e.getStart(), zone)));
        }
        if (items.size() > maxResults) {
            items = new ArrayList<>(items.subList(0, maxResults));
        }
        return new Events()
                .setKind("calendar#events")
                .setSummary(calendar.entry.getSummary())
                .setTimeZone(calendar.entry.getTimeZone())
                .setAccessRole(calendar.entry.getAccessRole())
                .setItems(items);
    }

    /**
     * Adds the series' instances that overlap [timeMin, timeMax), skipping those that were changed
     * or cancelled (stored under their own id). At most maxResults of them: later ones could not
     * be among the first maxResults of the answer.
     */
    private void expand(StoredCalendar calendar, Event series, Long timeMin, Long timeMax, int maxResults, List<Event> items) {
        String freq = ruleOfStored(series);
        ZoneId zone = calendar.zone();
        int added = 0;
        for (int n = 0; n < MAX_STEPS && added < maxResults; n++) {
            Occurrence occurrence = occurrence(series, freq, n, zone);
            if (occurrence == null) {
                continue; // no such day in this month or year (e.g. the 31st, or 29 February)
            }
            if (timeMax != null && occurrence.start >= timeMax) {
                break;
            }
            if ((timeMin != null && occurrence.end <= timeMin) || calendar.events.containsKey(occurrence.id)) {
                continue;
            }
            Event instance = series.clone()
                    .setId(occurrence.id)
                    .setRecurringEventId(series.getId())
                    .setRecurrence(null)
                    .setStart(occurrence.startTime)
                    .setEnd(occurrence.endTime)
                    .setOriginalStartTime(occurrence.startTime.clone());
            items.add(instance);
            added++;
        }
    }

    /** The n-th step of a series, or null when that step falls on a day the month lacks. */
    private static final class Occurrence {
        String id;
        long start;
        long end;
        EventDateTime startTime;
        EventDateTime endTime;
    }

    private static Occurrence occurrence(Event series, String freq, int n, ZoneId calendarZone) {
        Occurrence o = new Occurrence();
        if (series.getStart().getDate() != null) {
            LocalDate first = LocalDate.parse(series.getStart().getDate().toStringRfc3339());
            LocalDate firstEnd = LocalDate.parse(series.getEnd().getDate().toStringRfc3339());
            LocalDate day = step(first, freq, n);
            if (day == null) {
                return null;
            }
            LocalDate end = day.plusDays(firstEnd.toEpochDay() - first.toEpochDay());
            o.id = series.getId() + "_" + day.format(INSTANCE_DATE);
            o.start = day.atStartOfDay(calendarZone).toInstant().toEpochMilli();
            o.end = end.atStartOfDay(calendarZone).toInstant().toEpochMilli();
            o.startTime = new EventDateTime().setDate(new DateTime(day.toString()));
            o.endTime = new EventDateTime().setDate(new DateTime(end.toString()));
        } else {
            ZoneId zone = zoneOf(series.getStart());
            ZonedDateTime first = Instant.ofEpochMilli(series.getStart().getDateTime().getValue()).atZone(zone);
            Duration length = Duration.ofMillis(series.getEnd().getDateTime().getValue() - series.getStart().getDateTime().getValue());
            LocalDate day = step(first.toLocalDate(), freq, n);
            if (day == null) {
                return null;
            }
            ZonedDateTime start = ZonedDateTime.of(day, first.toLocalTime(), zone);
            ZonedDateTime end = start.plus(length);
            o.id = series.getId() + "_" + start.withZoneSameInstant(ZoneOffset.UTC).format(INSTANCE_TIME);
            o.start = start.toInstant().toEpochMilli();
            o.end = end.toInstant().toEpochMilli();
            o.startTime = new EventDateTime().setDateTime(dateTime(start)).setTimeZone(series.getStart().getTimeZone());
            o.endTime = new EventDateTime().setDateTime(dateTime(end)).setTimeZone(series.getEnd().getTimeZone());
        }
        return o;
    }

    private static LocalDate step(LocalDate first, String freq, int n) {
        LocalDate day;
        switch (freq) {
            case "DAILY":
                return first.plusDays(n);
            case "WEEKLY":
                return first.plusWeeks(n);
            case "MONTHLY":
                day = first.plusMonths(n);
                break;
            default: // YEARLY
                day = first.plusYears(n);
                break;
        }
        return day.getDayOfMonth() == first.getDayOfMonth() ? day : null;
    }

    /** The series an instance id names; 404 unless the series has an instance at that start. */
    private Event seriesOfInstance(StoredCalendar calendar, String id) throws ApiError {
        int cut = id.lastIndexOf('_');
        Event series = cut < 0 ? null : calendar.events.get(id.substring(0, cut));
        if (series == null || series.getRecurrence() == null || instanceStart(id) == null) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        String freq = ruleOfStored(series);
        ZoneId zone = calendar.zone();
        long named = instanceStart(id).getValue();
        for (int n = 0; n < MAX_STEPS; n++) {
            Occurrence occurrence = occurrence(series, freq, n, zone);
            if (occurrence == null) {
                continue;
            }
            if (occurrence.id.equals(id)) {
                return series;
            }
            if (occurrence.start > named) {
                break;
            }
        }
        throw new ApiError(404, "notFound", "Not Found");
    }

    /** The original start an instance id names (a date for all-day), or null if it names none. */
    private static DateTime instanceStart(String id) {
        String suffix = id.substring(id.lastIndexOf('_') + 1);
        try {
            if (suffix.length() == 8) {
                return new DateTime(LocalDate.parse(suffix, INSTANCE_DATE).toString());
            }
            return new DateTime(LocalDateTime.parse(suffix, INSTANCE_TIME).toInstant(ZoneOffset.UTC).toEpochMilli());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** originalStartTime for an instance: the given start, written like the series' start. */
    private static EventDateTime timeLike(EventDateTime seriesStart, DateTime start) {
        if (start.isDateOnly()) {
            return new EventDateTime().setDate(start);
        }
        ZonedDateTime zoned = Instant.ofEpochMilli(start.getValue()).atZone(zoneOf(seriesStart));
        return new EventDateTime().setDateTime(dateTime(zoned)).setTimeZone(seriesStart.getTimeZone());
    }

    // ---------------------------------------------------------------- times and rules

    /** The repeat frequency of an event being stored; 400 for any rule but a plain FREQ. */
    private static String ruleOf(Event event) throws ApiError {
        List<String> recurrence = event.getRecurrence();
        if (recurrence == null) {
            return null;
        }
        if (recurrence.size() == 1 && recurrence.get(0).matches("RRULE:FREQ=(DAILY|WEEKLY|MONTHLY|YEARLY)")) {
            return recurrence.get(0).substring("RRULE:FREQ=".length());
        }
        throw new ApiError(400, "invalid", "Invalid recurrence rule (this stand-in knows plain RRULE:FREQ=... only).");
    }

    private static String ruleOfStored(Event series) {
        try {
            return ruleOf(series);
        } catch (ApiError e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Start of a time in epoch ms; a date is taken at the calendar's midnight. */
    private static long millis(EventDateTime time, ZoneId calendarZone) {
        if (time.getDateTime() != null) {
            return time.getDateTime().getValue();
        }
        return LocalDate.parse(time.getDate().toStringRfc3339()).atStartOfDay(calendarZone).toInstant().toEpochMilli();
    }

    /** The zone a timed start repeats in: its timeZone, else the offset it was written with. */
    private static ZoneId zoneOf(EventDateTime time) {
        if (time.getTimeZone() != null) {
            try {
                return ZoneId.of(time.getTimeZone());
            } catch (RuntimeException ignored) {
                // fall back to the offset
            }
        }
        return ZoneOffset.ofTotalSeconds(time.getDateTime().getTimeZoneShift() * 60);
    }

    private static DateTime dateTime(ZonedDateTime time) {
        return new DateTime(false, time.toInstant().toEpochMilli(), time.getOffset().getTotalSeconds() / 60);
    }
}
