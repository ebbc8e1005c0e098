/*
 * STAND-IN for the SDK's backend, which can't be had here: the Pelrovex API (its hosts are made
 * from a subdomain; here the subdomain is the first path segment) and the app's Parse server
 * (cloud functions under /parse/functions/). JDK HttpServer + Gson on 127.0.0.1, all state in
 * memory. Tests and the example start it in-process and read its state through the getters;
 * main() runs it by hand. Point the SDK at it with Config.setApiUrlPattern(apiUrlPattern()).
 */
package io.pelrovex.stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendStandIn {
    private static final String API_SUBDOMAIN = "api";

    private final Gson gson = new Gson();
    private final HttpServer server;
    /** project id → {apiKey, linkSubDomain} */
    private final Map<String, String[]> projects = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Map<String, Object>> purchases = new ArrayList<>();
    private final List<Map<String, Object>> pushStatuses = new ArrayList<>();
    private final List<Map<String, Object>> channels = new ArrayList<>();
    private final Map<String, Map<String, Object>> automators = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> links = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> pages = new LinkedHashMap<>();
    private final List<Map<String, Object>> clicks = new ArrayList<>();

    public BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        backend.addProject(args.length > 1 ? args[1] : "demo", args.length > 2 ? args[2] : "demo-key", args.length > 3 ? args[3] : "demo");
        backend.start();
        System.out.println("Backend stand-in: API pattern " + backend.apiUrlPattern() + ", Parse " + backend.baseUrl() + "/parse/");
    }

    /** A project the backend knows: its id, its api key and the subdomain its smart links live on. */
    public synchronized void addProject(String projectId, String apiKey, String linkSubDomain) {
        projects.put(projectId, new String[]{apiKey, linkSubDomain});
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String apiUrlPattern() {
        return baseUrl() + "/%s/";
    }

    private String apiUrl(String subDomain) {
        return String.format(apiUrlPattern(), subDomain);
    }

    /** The names of the calls handled, in order: "credentials", "initUser", "logEvent", ... */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** Each user's profile by user id. */
    public synchronized Map<String, Map<String, Object>> users() {
        return new LinkedHashMap<>(users);
    }

    /** Each event: projectId, userId, name, title, params. */
    public synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<Map<String, Object>> purchases() {
        return new ArrayList<>(purchases);
    }

    /** Each status: projectId, campaignId, userId, action, value. */
    public synchronized List<Map<String, Object>> pushStatuses() {
        return new ArrayList<>(pushStatuses);
    }

    public synchronized List<Map<String, Object>> channels() {
        return new ArrayList<>(channels);
    }

    /** Fired automators' custom params by "projectId/automatorName/userId". */
    public synchronized Map<String, Map<String, Object>> automators() {
        return new LinkedHashMap<>(automators);
    }

    /** Smart links by id: name, deepLink, params, url. */
    public synchronized Map<String, Map<String, Object>> links() {
        return new LinkedHashMap<>(links);
    }

    /** Landing pages by id: title, targetUrl, link. */
    public synchronized Map<String, Map<String, Object>> pages() {
        return new LinkedHashMap<>(pages);
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(exchange);
        } catch (HttpError e) {
            status = e.status;
            answer = Collections.singletonMap("message", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = Collections.singletonMap("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws HttpError {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length < 3)
            throw new HttpError(404, "Not found");
        if (path[1].equals("parse") && path[2].equals("functions") && path.length == 4) {
            Map<String, Object> body = body(exchange);
            String userId = query(exchange.getRequestURI(), "userId");
            if (userId != null)
                body.put("userId", userId);
            // Cloud function errors come back as a message field with this file's status codes,
            // unlike Parse Server, which answers with code and error fields.
            return parseFunction(path[3], authorize(exchange, null), body);
        }
        String subDomain = path[1];
        if (path[2].equals("s") && path.length == 4)
            return tap(exchange, subDomain, path[3]);
        if (path[2].equals("smartLinkMatch"))
            return match(exchange, subDomain, authorize(exchange, null));
        if (!path[2].equals("projects") || path.length < 5)
            throw new HttpError(404, "Not found");
        String projectId = authorize(exchange, path[3]);
        if (!subDomain.equals(API_SUBDOMAIN) && !subDomain.equals(projects.get(projectId)[1]))
            throw new HttpError(404, "Unknown subdomain " + subDomain);
        String linkSubDomain = projects.get(projectId)[1];
        String what = path[4];
        if (what.equals("credentials")) {
            calls.add("credentials");
            Map<String, Object> keys = new HashMap<>();
            keys.put("appID", projectId);
            keys.put("parseServerUrl", baseUrl() + "/parse/");
            keys.put("appSubDomainName", linkSubDomain);
            return keys;
        }
        Map<String, Object> body = body(exchange);
        if (what.equals("smartlinks")) {
            calls.add("createSmartLink");
            String id = UUID.randomUUID().toString().substring(0, 8);
            body.put("url", apiUrl(linkSubDomain) + "s/" + id);
            links.put(id, body);
            return Collections.singletonMap("smartDeepLink", body.get("url"));
        }
        if (what.equals("landingpages")) {
            calls.add("createLandingPage");
            String id = UUID.randomUUID().toString().substring(0, 8);
            body.put("link", apiUrl(linkSubDomain) + "p/" + id);
            pages.put(id, body);
            return Collections.singletonMap("link", body.get("link"));
        }
        if (what.equals("automators") && path.length == 8) {
            String key = projectId + "/" + path[5] + "/" + path[7];
            user(path[7]);
            if (exchange.getRequestMethod().equals("DELETE")) {
                calls.add("cancelAutomator");
                if (automators.remove(key) == null)
                    throw new HttpError(404, "No automator " + path[5] + " for this user");
                return Collections.singletonMap("message", "Automator cancelled");
            }
            calls.add("fireAutomator");
            automators.put(key, body);
            return Collections.singletonMap("message", "Automator fired");
        }
        if (what.equals("users") && path.length == 7 && path[6].equals("events")) {
            calls.add("logEvent");
            user(path[5]);
            body.put("projectId", projectId);
            body.put("userId", path[5]);
            events.add(body);
            return Collections.singletonMap("message", "Event logged");
        }
        if (what.equals("push") && path.length == 6 && path[5].equals("status")) {
            calls.add("recordPushStatus");
            Map<String, Object> action = (Map<String, Object>) body.get("action");
            Map<String, Object> record = new HashMap<>();
            record.put("projectId", projectId);
            record.put("campaignId", required(body, "campaignId"));
            record.put("userId", body.get("userId"));
            record.put("action", required(action, "name"));
            record.put("value", action.get("value"));
            pushStatuses.add(record);
            return Collections.singletonMap("message", "Status recorded");
        }
        throw new HttpError(404, "Not found");
    }

    /** Checks the app id and api key headers; returns the project id. */
    private String authorize(HttpExchange exchange, String projectId) throws HttpError {
        String appId = exchange.getRequestHeaders().getFirst("X-App-Id");
        if (projectId != null && !projectId.equals(appId))
            throw new HttpError(403, "App id does not match the project");
        String[] project = projects.get(appId);
        if (project == null || !project[0].equals(exchange.getRequestHeaders().getFirst("X-Api-Key")))
            throw new HttpError(401, "Invalid app id or api key");
        return appId;
    }

    private Map<String, Object> body(HttpExchange exchange) {
        Map<String, Object> body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        return body != null ? body : new HashMap<>();
    }

    private static Object required(Map<String, Object> map, String key) throws HttpError {
        Object value = map == null ? null : map.get(key);
        if (value == null)
            throw new HttpError(400, key + " is required");
        return value;
    }

    private Map<String, Object> user(Object userId) throws HttpError {
        Map<String, Object> profile = users.get(String.valueOf(userId));
        if (profile == null)
            throw new HttpError(404, "Unknown user " + userId);
        return profile;
    }

    private static String query(URI uri, String name) {
        if (uri.getQuery() != null)
            for (String pair : uri.getQuery().split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    /** A browser opens a smart link: the tap is kept for a later match by IP and User-Agent. */
    private Object tap(HttpExchange exchange, String subDomain, String linkId) throws HttpError {
        Map<String, Object> link = links.get(linkId);
        if (link == null || !link.get("url").equals(apiUrl(subDomain) + "s/" + linkId))
            throw new HttpError(404, "Unknown smart link");
        Map<String, Object> click = new HashMap<>();
        click.put("linkId", linkId);
        click.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        click.put("userAgent", exchange.getRequestHeaders().getFirst("User-Agent"));
        click.put("matched", false);
        clicks.add(click);
        return Collections.singletonMap("deepLink", link.get("deepLink"));
    }

    /** The newest unmatched tap on one of this app's links from the same IP and User-Agent. */
    private Object match(HttpExchange exchange, String subDomain, String projectId) throws HttpError {
        calls.add("smartLinkMatch");
        if (!subDomain.equals(projects.get(projectId)[1]))
            throw new HttpError(404, "Unknown subdomain " + subDomain);
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        for (int i = clicks.size() - 1; i >= 0; i--) {
            Map<String, Object> click = clicks.get(i);
            Map<String, Object> link = links.get(click.get("linkId"));
            if (click.get("matched").equals(false) && ip.equals(click.get("ip")) && userAgent.equals(click.get("userAgent"))
                    && ((String) link.get("url")).startsWith(apiUrl(subDomain))) {
                click.put("matched", true);
                List<Map<String, Object>> params = new ArrayList<>();
                Map<String, Object> linkParams = (Map<String, Object>) link.get("params");
                if (linkParams != null)
                    for (Map.Entry<String, Object> param : linkParams.entrySet())
                        params.add(Collections.singletonMap(param.getKey(), param.getValue()));
                Map<String, Object> response = new HashMap<>();
                response.put("smartLinkId", click.get("linkId"));
                response.put("smartLinkUrl", link.get("url"));
                response.put("extraData", Collections.singletonMap("params", params));
                return response;
            }
        }
        throw new HttpError(404, "No smart link matches this device");
    }

    private Object parseFunction(String name, String projectId, Map<String, Object> body) throws HttpError {
        calls.add(name);
        Map<String, Object> result = new HashMap<>();
        switch (name) {
            case "initUser": {
                Object androidId = body.get("androidId");
                String device = androidId == null ? null : projectId + "/" + body.get("packageName") + "/" + androidId;
                String userId = device == null ? null : devices.get(device);
                result.put("returningUser", userId != null);
                if (userId == null) {
                    userId = body.get("userId") != null ? (String) body.get("userId") : UUID.randomUUID().toString();
                    Map<String, Object> profile = new HashMap<>();
                    profile.put("userId", userId);
                    users.put(userId, profile);
                    if (device != null)
                        devices.put(device, userId);
                }
                result.put("userId", userId);
                break;
            }
            case "updateUser":
            case "updateMatchingData":
                user(required(body, "userId")).putAll(body);
                break;
            case "getUserInfo":
                result.put("userInfo", user(required(body, "userId")));
                break;
            case "toggleNotifications": {
                Map<String, Object> profile = user(required(body, "userId"));
                profile.put("deviceToken", body.get("deviceToken"));
                profile.put("notificationsEnabled", body.get("enabled"));
                break;
            }
            case "initNotifications":
                user(required(body, "userId"));
                body.put("projectId", projectId);
                channels.add(body);
                break;
            case "logPurchase":
                user(required(body, "userId"));
                body.put("projectId", projectId);
                purchases.add(body);
                break;
            case "updateUserId": {
                if (!projects.get(projectId)[0].equals(body.get("apiKey")))
                    throw new HttpError(401, "Invalid api key");
                String identifier = (String) required(body, "identifier");
                Map<String, Object> profile = user(required(body, "userId"));
                if (users.containsKey(identifier))
                    throw new HttpError(409, "User id " + identifier + " is taken");
                users.remove(body.get("userId"));
                profile.put("userId", identifier);
                users.put(identifier, profile);
                devices.replaceAll((device, userId) -> userId.equals(body.get("userId")) ? identifier : userId);
                break;
            }
            default:
                throw new HttpError(404, "No cloud function " + name);
        }
        return Collections.singletonMap("result", result);
    }
}
