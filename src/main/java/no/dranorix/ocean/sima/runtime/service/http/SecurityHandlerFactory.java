/*
 * Builds a Jetty security handler that sends every request path through OpenID Connect sign-in,
 * using the provider, client id and client secret from the configuration. A nested login service
 * first lets the base OpenID login decide. Then, when an allowed-groups setting exists, it keeps
 * only users whose ID token groups claim shares at least one entry with that list.
 */
package no.dranorix.ocean.sima.runtime.service.http;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;

import no.dranorix.ocean.sima.runtime.service.RuntimeServiceApplication;
import no.dranorix.ocean.sima.runtime.service.config.ApplicationConfiguration;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.openid.OpenIdAuthenticator;
import org.eclipse.jetty.security.openid.OpenIdConfiguration;
import org.eclipse.jetty.security.openid.OpenIdCredentials;
import org.eclipse.jetty.security.openid.OpenIdLoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.security.Constraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the security handler that lets only users signed in with the configured OpenID Connect
 * provider reach the service.
 */
public class SecurityHandlerFactory {

  private static final Logger log = LoggerFactory.getLogger(SecurityHandlerFactory.class);

  public static SecurityHandler configureOIDC(ApplicationConfiguration configuration) {
    OpenIdConfiguration openId = new OpenIdConfiguration(configuration.getProperty("oidc.provider"),
        configuration.getProperty("oidc.client-id"), configuration.getProperty("oidc.client-secret"));
    String groups = configuration.getProperty(RuntimeServiceApplication.SIMA_RUNTIME_ALLOWED_GROUPS);
    // The comma list is split, trimmed and stripped of empty entries, so "a, b," gives [a, b];
    // with no setting the list is null and group checks are skipped.
    List<String> allowedGroups = groups == null ? null
        : Arrays.stream(groups.split(",")).map(String::trim).filter(g -> !g.isEmpty()).collect(Collectors.toList());

    Constraint constraint = new Constraint();
    constraint.setName(Constraint.__OPENID_AUTH);
    // ANY_AUTH accepts any authenticated user whatever its roles, so group filtering happens only
    // in login.
    constraint.setRoles(new String[] { Constraint.ANY_AUTH });
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    // The mapping covers every path, so no page or API call is reachable without signing in.
    mapping.setPathSpec("/*");
    mapping.setConstraint(constraint);

    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.addConstraintMapping(mapping);
    security.setLoginService(new GroupLoginService(openId, allowedGroups));
    security.setAuthenticator(new OpenIdAuthenticator(openId, null));
    return security;
  }

  /**
   * Refuses a signed-in user whose ID token has none of the allowed groups in its groups claim.
   */
  private static class GroupLoginService extends OpenIdLoginService {
    private final List<String> allowedGroups;

    GroupLoginService(OpenIdConfiguration configuration, List<String> allowedGroups) {
      super(configuration);
      this.allowedGroups = allowedGroups;
    }

    @Override
    public UserIdentity login(String identifier, Object credentials, ServletRequest req) {
      UserIdentity user = super.login(identifier, credentials, req);
      // A failed base login stays null, and a null allowed list lets every signed-in user through.
      // A setting present but blank gives an empty list, which lets nobody through because
      // anyMatch on it is false.
      if (user == null || allowedGroups == null) {
        return user;
      }
      Object claim = ((OpenIdCredentials) credentials).getClaims().get("groups");
      // The claim may arrive as an array or as a collection; any other type, or no claim at all,
      // counts as no groups and the user is refused.
      Collection<?> groups = claim instanceof Object[] ? Arrays.asList((Object[]) claim)
          : claim instanceof Collection ? (Collection<?>) claim : List.of();
      // Entries are compared with equals, so a group name must match an allowed name exactly, case
      // included.
      if (groups.stream().anyMatch(allowedGroups::contains)) {
        return user;
      }
      log.warn("User {} is not in any of the groups {}", user.getUserPrincipal().getName(), allowedGroups);
      // Returning null rejects the login, and SignInTest expects such a user to get 403.
      return null;
    }
  }

}
