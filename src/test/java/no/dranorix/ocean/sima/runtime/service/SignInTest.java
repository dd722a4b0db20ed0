/*
 * Runs one service with both guards on: a shared secret for gRPC, and an OpenID Connect provider
 * for HTTP served by a local test provider on port 18090 that signs in one preset user. The gRPC
 * test sends tokens of several kinds. The HTTP test signs in with a client that keeps cookies and
 * follows redirects, then restarts the provider with a user outside the allowed groups.
 */
package no.dranorix.ocean.sima.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.protobuf.Empty;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import oidc.OpenIdProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 16: gRPC calls need a token signed with the shared secret; HTTP needs an OpenID Connect sign-in */
class SignInTest {

  private static final int PROVIDER_PORT = 18090;
  private static HttpServer provider;

  @BeforeAll
  static void start() throws Exception {
    provider = new OpenIdProvider(PROVIDER_PORT, "alice", new String[] { "sima-users" }).start(PROVIDER_PORT);
    // The space after the comma checks that allowed group names are trimmed, otherwise the preset
    // user's group would not match the second name.
    ServiceFixture.start(Map.of("sima.runtime.shared-secret", "grpc-secret",
        "oidc.provider", "http://localhost:" + PROVIDER_PORT, "oidc.client-id", "sima", "oidc.client-secret", "s3cret",
        "sima.runtime.allowed-groups", "admins, sima-users"));
  }

  private static List<String> commands(String token) {
    Metadata headers = new Metadata();
    // With no token, no authorization header is sent, which the interceptor refuses as a missing
    // bearer token.
    if (token != null) {
      headers.put(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER), "Bearer " + token);
    }
    return CommandServiceGrpc.newBlockingStub(ServiceFixture.channel)
        .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers))
        .getCommands(Empty.getDefaultInstance()).getCommandIdList();
  }

  @Test
  void grpcCallsNeedATokenSignedWithTheSharedSecret() {
    // Missing, unparseable and wrongly signed tokens must all give UNAUTHENTICATED, while a token
    // with no claims at all passes once it is signed with the shared secret.
    for (String token : new String[] { null, "not-a-jwt", JWT.create().sign(Algorithm.HMAC256("other-secret")) }) {
      StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> commands(token));
      assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
    }
    assertEquals(List.of("runRemotely"), commands(JWT.create().sign(Algorithm.HMAC256("grpc-secret"))));
  }

  private static HttpResponse<String> signInAndGetCommands() throws Exception {
    // A new client for each call carries no session between sign-ins, and its cookie manager keeps
    // the session cookie across the redirects to the provider and back.
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NORMAL).build();
    return browser.send(HttpRequest.newBuilder(URI.create("http://localhost:8084/sima/commands")).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void httpNeedsASignedInUserOfAnAllowedGroup() throws Exception {
    HttpResponse<String> anonymous = ServiceFixture.get("/sima/commands");
    // An unsigned request is redirected with 303 to the provider's authorize endpoint.
    assertEquals(303, anonymous.statusCode());
    assertTrue(anonymous.headers().firstValue("Location").get().startsWith("http://localhost:" + PROVIDER_PORT + "/authorize"));

    HttpResponse<String> alice = signInAndGetCommands();
    assertEquals(200, alice.statusCode());
    assertTrue(alice.body().contains("runRemotely"));

    // The port is freed and a provider is started on it for a user only in guests; that sign-in
    // succeeds at the provider, but the service refuses it with 403.
    provider.stop(0);
    provider = new OpenIdProvider(PROVIDER_PORT, "bob", new String[] { "guests" }).start(PROVIDER_PORT);
    assertEquals(403, signInAndGetCommands().statusCode());
  }
}
