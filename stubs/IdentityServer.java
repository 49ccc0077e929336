// Stand-in for the identity server, not the identity server itself: a plain sign-in page with no
// passwords, CAS ticket validation, OAuth2 code/token/user-info endpoints, single logout, and the
// REST endpoints that the program pushes user changes to. JDK only, everything kept in memory.
// java [-Dport=30001 -DclientId=.. -DclientSecret=.. -DappId=.. -DappPassword=..
//       -DcasLogoutUrl=.. -Dauth2LogoutUrl=..] stubs/IdentityServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdentityServer {
    static final String PORT = System.getProperty("port", "30001");
    static final String CLIENT_ID = System.getProperty("clientId", "security");
    static final String CLIENT_SECRET = System.getProperty("clientSecret", "security-secret");
    static final String APP_ID = System.getProperty("appId", "security");
    static final String APP_PASSWORD = System.getProperty("appPassword", "security-secret");
    static final String CAS_LOGOUT_URL = System.getProperty("casLogoutUrl", "http://127.0.0.1:30000/api/oauth/Logout/cas");
    static final String AUTH2_LOGOUT_URL = System.getProperty("auth2LogoutUrl", "http://127.0.0.1:30000/api/oauth/Logout/auth2");

    /** login sessions by online ticket: username, institution, protocol */
    static final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    /** one-time CAS service tickets and OAuth2 codes: online ticket and service */
    static final Map<String, Map<String, String>> tickets = new ConcurrentHashMap<>();
    /** OAuth2 access tokens: online ticket */
    static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** users pushed by the program, by username: the JSON it sent */
    static final Map<String, String> users = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(PORT)), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        System.out.println("Identity server stand-in on http://127.0.0.1:" + PORT);
    }

    static void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            params.putAll(parse(body));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println(method + " " + exchange.getRequestURI() + (authorization == null ? " " : " Authorization: " + authorization + " ") + body);
        switch (path) {
            case "/cas/login", "/oauth2/authorize" -> login(exchange, method, path, params);
            case "/cas/serviceValidate", "/cas/p3/serviceValidate" -> serviceValidate(exchange, params);
            case "/oauth2/token" -> token(exchange, params);
            case "/oauth2/userinfo" -> userInfo(exchange, params);
            case "/logout" -> logout(exchange);
            case "/api/users" -> send(exchange, 200, "application/json", users.getOrDefault(params.get("username"), "{}"));
            case "/api/users/create", "/api/users/update", "/api/users/delete", "/api/users/password" ->
                    pushedUser(exchange, method, path.substring("/api/users/".length()), params, authorization, body);
            default -> send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The sign-in page asks for a user name; its POST opens a login session and hands out a one-time ticket or code. */
    static void login(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        boolean cas = path.startsWith("/cas");
        String target = cas ? params.get("service") : params.get("redirect_uri");
        if (target != null && !target.contains("://")) {
            // the program may send redirect_uri URL-encoded once more
            target = URLDecoder.decode(target, StandardCharsets.UTF_8);
        }
        if (target == null || !cas && !CLIENT_ID.equals(params.get("client_id"))) {
            send(exchange, 400, "text/plain", "missing service / redirect_uri or unknown client_id");
            return;
        }
        // A GET always shows the sign-in form, even when the browser already sends a TGC cookie,
        // whereas CAS would sign the browser in again without asking.
        if ("GET".equals(method)) {
            send(exchange, 200, "text/html;charset=UTF-8", "<form method='post'>"
                    + "<input type='hidden' name='" + (cas ? "service" : "redirect_uri") + "' value='" + esc(target) + "'>"
                    + "<input type='hidden' name='client_id' value='" + esc(params.getOrDefault("client_id", "")) + "'>"
                    + "User name <input name='username'> Institution <input name='institution'>"
                    + " <button>Sign in</button></form>");
            return;
        }
        String onlineTicket = UUID.randomUUID().toString();
        sessions.put(onlineTicket, Map.of("username", params.getOrDefault("username", ""),
                "institution", params.getOrDefault("institution", ""), "protocol", cas ? "cas" : "auth2"));
        String ticket = (cas ? "ST-" : "") + UUID.randomUUID();
        // Tickets and codes stay valid here until they are used, with no expiry, unlike CAS
        // service tickets and OAuth2 codes, which have a short lifetime.
        tickets.put(ticket, Map.of("online_ticket", onlineTicket, "service", target));
        exchange.getResponseHeaders().add("Set-Cookie", "TGC=" + onlineTicket + "; Path=/");
        // The OAuth2 state parameter is not added to this redirect, and response_type is never
        // checked. RFC 6749 requires state to be sent back whenever the client sent one.
        exchange.getResponseHeaders().add("Location", target + (target.contains("?") ? "&" : "?")
                + (cas ? "ticket=" : "code=") + ticket);
        send(exchange, 302, "text/plain", "");
    }

    static void serviceValidate(HttpExchange exchange, Map<String, String> params) throws IOException {
        Map<String, String> ticket = tickets.remove(params.getOrDefault("ticket", ""));
        Map<String, String> session = ticket == null ? null : sessions.get(ticket.get("online_ticket"));
        String xml;
        if (session == null || !ticket.get("service").equals(params.get("service"))) {
            xml = "<cas:authenticationFailure code='INVALID_TICKET'>Ticket " + esc(params.get("ticket"))
                    + " not recognized</cas:authenticationFailure>";
        } else {
            StringBuilder attributes = new StringBuilder();
            attributes(session, ticket.get("online_ticket")).forEach((name, value) ->
                    attributes.append("<cas:").append(name).append('>').append(esc(value)).append("</cas:").append(name).append('>'));
            xml = "<cas:authenticationSuccess><cas:user>" + esc(session.get("username")) + "</cas:user><cas:attributes>"
                    + attributes + "</cas:attributes></cas:authenticationSuccess>";
        }
        send(exchange, 200, "application/xml;charset=UTF-8",
                "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>" + xml + "</cas:serviceResponse>");
    }

    static void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        // Client credentials are read only from the request parameters, and grant_type is ignored.
        // RFC 6749 also lets a client authenticate with HTTP Basic, and it requires
        // grant_type=authorization_code.
        Map<String, String> code = CLIENT_ID.equals(params.get("client_id")) && CLIENT_SECRET.equals(params.get("client_secret"))
                && params.get("code") != null && !params.get("code").startsWith("ST-") ? tickets.remove(params.get("code")) : null;
        // as in OAuth2, redirect_uri must be the one that the code was issued for
        if (code == null || !code.get("service").equals(params.get("redirect_uri"))) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        // Access tokens issued here never expire and carry no expires_in.
        accessTokens.put(accessToken, code.get("online_ticket"));
        send(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\"}");
    }

    static void userInfo(HttpExchange exchange, Map<String, String> params) throws IOException {
        // The token is taken only from the access_token parameter, and an Authorization: Bearer
        // header is ignored, although RFC 6750 requires resource servers to accept that header.
        String onlineTicket = accessTokens.get(params.getOrDefault("access_token", ""));
        Map<String, String> session = onlineTicket == null ? null : sessions.get(onlineTicket);
        if (session == null) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        StringBuilder json = new StringBuilder();
        attributes(session, onlineTicket).forEach((name, value) ->
                json.append(json.length() == 0 ? "{" : ",").append('"').append(name).append("\":\"").append(value.replace("\"", "\\\"")).append('"'));
        send(exchange, 200, "application/json", json.append('}').toString());
    }

    /** The attributes released for a login: empty ones are left out. */
    static Map<String, String> attributes(Map<String, String> session, String onlineTicket) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("online_ticket", onlineTicket);
        for (String name : new String[]{"username", "institution"}) {
            if (!session.get(name).isEmpty()) {
                attributes.put(name, session.get(name));
            }
        }
        return attributes;
    }

    /** Ends the browser's login session and tells the program, by the session's protocol. */
    static void logout(HttpExchange exchange) throws Exception {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        Matcher matcher = Pattern.compile("TGC=([^;]+)").matcher(cookie);
        Map<String, String> session = matcher.find() ? sessions.remove(matcher.group(1)) : null;
        if (session == null) {
            send(exchange, 400, "text/plain", "not logged in");
            return;
        }
        String onlineTicket = matcher.group(1);
        HttpRequest request;
        if ("cas".equals(session.get("protocol"))) {
            String logoutRequest = "<samlp:LogoutRequest xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' ID='"
                    + UUID.randomUUID() + "' Version='2.0'><saml:NameID xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'>"
                    + esc(session.get("username")) + "</saml:NameID><samlp:SessionIndex>" + onlineTicket
                    + "</samlp:SessionIndex></samlp:LogoutRequest>";
            request = HttpRequest.newBuilder(URI.create(CAS_LOGOUT_URL))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("logoutRequest=" + URLEncoder.encode(logoutRequest, StandardCharsets.UTF_8)))
                    .build();
        } else {
            request = HttpRequest.newBuilder(URI.create(AUTH2_LOGOUT_URL + "?ticket=" + onlineTicket)).build();
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        send(exchange, 200, "text/plain;charset=UTF-8", "logged out; " + request.uri() + " answered "
                + response.statusCode() + " " + response.body());
    }

    /** Keeps the users that the program pushes, by username; the credential is appId and HTTP Basic. */
    static void pushedUser(HttpExchange exchange, String method, String action, Map<String, String> params, String authorization,
                           String body) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((APP_ID + ":" + APP_PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!APP_ID.equals(params.get("appId")) || !expected.equals(authorization)) {
            send(exchange, 401, "application/json", "{\"code\":401,\"message\":\"unauthorized\"}");
            return;
        }
        String expectedMethod = Map.of("create", "POST", "update", "PUT", "delete", "DELETE", "password", "POST").get(action);
        Matcher username = Pattern.compile("\"username\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!expectedMethod.equals(method) || !username.find()) {
            send(exchange, 400, "application/json", "{\"code\":400,\"message\":\"expected " + expectedMethod + " with a username\"}");
            return;
        }
        boolean known = users.containsKey(username.group(1));
        if (action.equals("create") == known) {
            send(exchange, 409, "application/json", "{\"code\":409,\"message\":\"user " + (known ? "exists" : "not found") + "\"}");
            return;
        }
        if (action.equals("delete")) {
            users.remove(username.group(1));
        } else {
            users.put(username.group(1), body);
        }
        send(exchange, 200, "application/json", "{\"code\":0,\"message\":\"" + action + " ok\"}");
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static String esc(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
