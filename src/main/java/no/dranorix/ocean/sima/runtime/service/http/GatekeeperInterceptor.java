/*
 * Guards each incoming gRPC call. When a secret is configured, interceptCall reads the
 * authorization header, checks its HS256 bearer token and closes the call with UNAUTHENTICATED on
 * any failure. A call that passes, or any call when there is no secret, continues with the
 * header's execution id attached to its context.
 */
package no.dranorix.ocean.sima.runtime.service.http;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import no.dranorix.ocean.sima.runtime.service.Constant;

/**
 * Lets a gRPC call through when it carries a bearer token signed (HS256) with the shared secret,
 * or when no secret is configured. Puts the execution id of the call into its context.
 */
public class GatekeeperInterceptor implements ServerInterceptor {

  private static final Metadata.Key<String> AUTHORIZATION =
      Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
  private static final String BEARER = "Bearer ";

  private final String secret;

  public GatekeeperInterceptor(String secret) {
    this.secret = secret;
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
    if (secret != null) {
      String authorization = headers.get(AUTHORIZATION);
      Status status = null;
      // The prefix match is exact, so a lower-case scheme or a missing space is refused as a
      // missing token.
      if (authorization == null || !authorization.startsWith(BEARER)) {
        status = Status.UNAUTHENTICATED.withDescription("Missing bearer token");
      } else {
        try {
          // A malformed token and a bad signature both throw subclasses of
          // JWTVerificationException, so either one ends as UNAUTHENTICATED with the library's
          // message; a verifier is built anew for every call.
          JWT.require(Algorithm.HMAC256(secret)).build().verify(authorization.substring(BEARER.length()));
        } catch (JWTVerificationException e) {
          status = Status.UNAUTHENTICATED.withDescription(e.getMessage());
        }
      }
      if (status != null) {
        call.close(status, new Metadata());
        // Closing the call and returning an empty listener means next is never reached and any
        // incoming messages are ignored.
        return new ServerCall.Listener<ReqT>() {
        };
      }
    }
    // When the execution id header is absent, null is stored under the trace id key.
    Context context = Context.current().withValue(Constant.TRACE_ID_CTX_KEY,
        headers.get(Constant.EXECUTION_ID_METADATA_KEY));
    return Contexts.interceptCall(context, call, headers, next);
  }

}
