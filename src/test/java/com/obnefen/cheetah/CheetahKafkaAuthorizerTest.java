/*
 * Tests CheetahKafkaAuthorizer using Mockito-mocked request contexts, OAuth principals whose token
 * payload is a given JSON claims string, and an embedded ZooKeeper that stores ACLs. Helpers build
 * a context from a listener name and principal, a principal named alice from claims parsed by the
 * authorizer's own mapper, and single-resource literal actions. The tests expect the INTER
 * listener and principals without a JWT to pass outright, and a topics claim of pattern and access
 * pairs to decide topic access. The ACL test configures the authorizer before any ACL call and
 * closes it before ZooKeeper shuts down.
 */
package com.obnefen.cheetah;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertIterableEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.apache.kafka.server.authorizer.AuthorizationResult.ALLOWED;
import static org.apache.kafka.server.authorizer.AuthorizationResult.DENIED;

import io.strimzi.kafka.oauth.common.BearerTokenWithPayload;
import io.strimzi.kafka.oauth.server.OAuthKafkaPrincipal;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.Action;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

class CheetahKafkaAuthorizerTest
{
  /**
   * JUnit 5 creates a new test instance for each test method by default, so every test starts with
   * an unconfigured authorizer.
   */
  final CheetahKafkaAuthorizer authorizer = new CheetahKafkaAuthorizer();

  static AuthorizableRequestContext context(String listener, KafkaPrincipal principal)
  {
    AuthorizableRequestContext context = mock(AuthorizableRequestContext.class);
    when(context.listenerName()).thenReturn(listener);
    when(context.principal()).thenReturn(principal);
    return context;
  }

  static KafkaPrincipal oauthPrincipal(String claims) throws Exception
  {
    BearerTokenWithPayload jwt = mock(BearerTokenWithPayload.class);
    // The cast requires the claims text to be a JSON object; an array or scalar would throw
    // ClassCastException here, not in the authorizer.
    when(jwt.getJSON()).thenReturn((ObjectNode) CheetahKafkaAuthorizer.mapper.readTree(claims));
    return new OAuthKafkaPrincipal(KafkaPrincipal.USER_TYPE, "alice", jwt);
  }

  static Action action(AclOperation operation, ResourceType type, String name)
  {
    // The arguments after the pattern are a resource reference count of 1 and logging enabled for
    // both allowed and denied results.
    return new Action(operation, new ResourcePattern(type, name, PatternType.LITERAL), 1, true, true);
  }

  @Test
  void interListenerAndPrincipalsWithoutJwtAreAllowed() throws Exception
  {
    List<Action> actions = List.of(action(AclOperation.WRITE, ResourceType.TOPIC, "payments"));
    // The INTER principal's empty topics claim grants nothing, so the ALLOWED result must come
    // from the listener and not from the claims.
    assertEquals(List.of(ALLOWED), authorizer.authorize(context("INTER", oauthPrincipal("{\"topics\":[]}")), actions));
    assertEquals(List.of(ALLOWED), authorizer.authorize(context("PLAIN", KafkaPrincipal.ANONYMOUS), actions));
  }

  @Test
  void jwtTopicsClaimGrantsTopicsAndClusterAndGroupAreAllowed() throws Exception
  {
    KafkaPrincipal principal = oauthPrincipal("{\"topics\":[{\"pattern\":\"orders*\",\"access\":\"write\"},{\"pattern\":\"orders\",\"access\":\"read\"}]}");
    List<Action> actions = List.of(
        action(AclOperation.WRITE, ResourceType.TOPIC, "orders-1"),
        action(AclOperation.READ, ResourceType.TOPIC, "orders-1"),
        action(AclOperation.WRITE, ResourceType.TOPIC, "payments"),
        action(AclOperation.CREATE, ResourceType.CLUSTER, "kafka-cluster"),
        action(AclOperation.READ, ResourceType.GROUP, "billing"),
        action(AclOperation.WRITE, ResourceType.TRANSACTIONAL_ID, "orders-tx"));
    // orders-1 WRITE matches the write grant "orders*"; orders-1 READ is denied because that grant
    // gives write only and the literal "orders" does not match "orders-1"; payments matches
    // neither; the cluster and group actions pass with no claim; the transactional id is denied.
    assertEquals(List.of(ALLOWED, DENIED, DENIED, ALLOWED, ALLOWED, DENIED),
        authorizer.authorize(context("CLIENT", principal), actions));
    // A missing topics claim, or one given as a string rather than an array, must give DENIED for
    // the payments write instead of an error.
    for (String claims : List.of("{}", "{\"topics\":\"orders*\"}"))
      assertEquals(List.of(DENIED), authorizer.authorize(context("CLIENT", oauthPrincipal(claims)), actions.subList(2, 3)));
  }

  @Test
  void aclsAreCreatedListedAndDeletedInZooKeeper() throws Exception
  {
    File dir = Files.createTempDirectory("zookeeper").toFile();
    // Port 0 binds a free port, read back on the next connect line; at most 10 client connections
    // are accepted.
    ServerCnxnFactory zookeeper = ServerCnxnFactory.createFactory(0, 10);
    // The same directory serves for snapshots and transaction logs, with a 2000 ms tick.
    zookeeper.startup(new ZooKeeperServer(dir, dir, 2000));
    try
    {
      authorizer.configure(Map.of("zookeeper.connect", "localhost:" + zookeeper.getLocalPort()));
      AclBinding binding = new AclBinding(new ResourcePattern(ResourceType.TOPIC, "orders-1", PatternType.LITERAL),
          new AccessControlEntry("User:alice", "*", AclOperation.READ, AclPermissionType.ALLOW));
      AuthorizableRequestContext context = context("INTER", KafkaPrincipal.ANONYMOUS);
      // Waiting on the first future makes sure the ACL is written before it is listed.
      authorizer.createAcls(context, List.of(binding)).get(0).toCompletableFuture().get();
      assertIterableEquals(List.of(binding), authorizer.acls(AclBindingFilter.ANY));
      // The ANY filter matches every ACL, so the following listing must be empty.
      authorizer.deleteAcls(context, List.of(AclBindingFilter.ANY)).get(0).toCompletableFuture().get();
      assertIterableEquals(List.of(), authorizer.acls(AclBindingFilter.ANY));
    }
    finally
    {
      // The authorizer is closed first so its ZooKeeper session ends while the server is still up.
      authorizer.close();
      zookeeper.shutdown();
    }
  }
}
