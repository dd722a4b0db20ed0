/*
 * Stand-in for a sign-in service: a small OpenID Connect provider on localhost, enough for the
 * service's OpenID Connect sign-in. It signs in the one user it is started with:
 *   OpenIdProvider <port> <user> [group,group...]
 * It serves the discovery document, an authorize endpoint that signs that user in at once and
 * redirects back with a code, and a token endpoint that answers an ID token (HS256, signed with the
 * client secret) with iss, aud, sub, exp, groups and the nonce.
 */
package oidc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OpenIdProvider {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String issuer;
  private final String user;
  private final String[] groups;
  /** code -> the authorize request it was given for */
  private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();

  public OpenIdProvider(int port, String user, String[] groups) {
    this.issuer = "http://localhost:" + port;
    this.user = user;
    this.groups = groups;
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    String[] groups = args.length > 2 ? args[2].split(",") : new String[0];
    new OpenIdProvider(port, args[1], groups).start(port);
    System.out.println("OpenID provider for user " + args[1] + " listening on " + port);
  }

  public HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    // Unlike what OpenID Connect Discovery requires, this document gives no jwks_uri or
    // subject_types_supported.
    server.createContext("/.well-known/openid-configuration", exchange -> send(exchange, 200, Map.of(
        "issuer", issuer,
        "authorization_endpoint", issuer + "/authorize",
        "token_endpoint", issuer + "/token",
        "response_types_supported", new String[] { "code" },
        "id_token_signing_alg_values_supported", new String[] { "HS256" })));
    server.createContext("/authorize", this::authorize);
    server.createContext("/token", this::token);
    server.start();
    return server;
  }

  /**
   * Unlike a real provider, this does not check the request's client_id, redirect_uri,
   * response_type or scope against a registered client.
   */
  private void authorize(HttpExchange exchange) throws IOException {
    Map<String, String> request = parse(exchange.getRequestURI().getRawQuery());
    String code = UUID.randomUUID().toString();
    codes.put(code, request);
    String redirect = request.get("redirect_uri") + (request.get("redirect_uri").contains("?") ? "&" : "?")
        + "code=" + code + "&state=" + URLEncoder.encode(request.getOrDefault("state", ""), StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Location", redirect);
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  private void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    Map<String, String> request = codes.remove(String.valueOf(form.get("code")));
    String clientId = form.get("client_id");
    String secret = form.get("client_secret");
    // A real provider checks the client secret against the registered one; here any non-null
    // secret is taken as the HMAC key, and grant_type and redirect_uri go unchecked.
    if (request == null || secret == null || !clientId.equals(request.get("client_id"))) {
      send(exchange, 400, Map.of("error", "invalid_grant"));
      return;
    }
    Instant now = Instant.now();
    com.auth0.jwt.JWTCreator.Builder token = JWT.create().withIssuer(issuer).withAudience(clientId)
        .withSubject(user).withClaim("name", user).withArrayClaim("groups", groups)
        .withIssuedAt(now).withExpiresAt(now.plusSeconds(3600));
    if (request.get("nonce") != null) {
      token.withClaim("nonce", request.get("nonce"));
    }
    send(exchange, 200, Map.of("id_token", token.sign(Algorithm.HMAC256(secret)),
        "access_token", UUID.randomUUID().toString(), "token_type", "Bearer", "expires_in", 3600));
  }

  private static Map<String, String> parse(String query) {
    Map<String, String> values = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        String[] kv = pair.split("=", 2);
        values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return values;
  }

  private static void send(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] json = MAPPER.writeValueAsBytes(body);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, json.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(json);
    }
  }
}
