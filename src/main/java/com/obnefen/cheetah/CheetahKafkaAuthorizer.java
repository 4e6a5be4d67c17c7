/*
 * Decides Kafka authorization for each action from grants carried in the caller's JWT, not from
 * stored ACLs. authorize allows everything on the listener named INTER and for principals that are
 * not OAuthKafkaPrincipal. Otherwise it turns the token's 'topics' claim into TopicAccess entries
 * and checks each action against them. Lifecycle and ACL-management calls go straight to
 * AclAuthorizer, whose ACLs authorize never consults.
 */
package com.obnefen.cheetah;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;

import io.strimzi.kafka.oauth.server.OAuthKafkaPrincipal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;

import kafka.security.authorizer.AclAuthorizer;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.apache.kafka.server.authorizer.Action;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheetahKafkaAuthorizer extends AclAuthorizer
{

  /**
   * Uses a separate logger category with the suffix '.grant', so grant and denial details can be
   * routed or leveled apart from the class logger.
   */
  static final Logger GRANT_LOG = LoggerFactory.getLogger(CheetahKafkaAuthorizer.class.getName() + ".grant");
  /**
   * One Jackson mapper is shared by every authorize call to convert the claim.
   */
  static final ObjectMapper mapper = new ObjectMapper();

  @Override
  public Map<Endpoint, ? extends CompletionStage<Void>> start(AuthorizerServerInfo authorizerServerInfo)
  {
    return super.start(authorizerServerInfo);
  }

  /**
   * Returns exactly one result per action, in the same order, as the Kafka Authorizer contract
   * expects; every branch below keeps that count.
   */
  @Override
  public List<AuthorizationResult> authorize(AuthorizableRequestContext requestContext, List<Action> actions)
  {

    // The name is compared exactly, so only a listener named INTER bypasses all checks.
    if (requestContext.listenerName().equals("INTER")) {
      return Collections.nCopies(actions.size(), AuthorizationResult.ALLOWED);
    }

    // The access rights come from the 'topics' attribute of the jwt.
    List<AuthorizationResult> results = new ArrayList<>(actions.size());

    // Principals without a jwt are logged and allowed.
    if (!(requestContext.principal() instanceof OAuthKafkaPrincipal))
    {
      // Each action's details are logged before the blanket allow, leaving a record of what these
      // principals did.
      for (Action action : actions)
      {
        GRANT_LOG.info("Operation: " + action.operation().toString());
        GRANT_LOG.info("ResourcePattern: " + action.resourcePattern().toString());
        GRANT_LOG.info("resourceReferenceCount: " + action.resourceReferenceCount());
        GRANT_LOG.info("logIfAllowed: " + action.logIfAllowed());
        GRANT_LOG.info("logIfDenied: " + action.logIfDenied());
      }
      return Collections.nCopies(actions.size(), AuthorizationResult.ALLOWED);
    }

    // Prepare to check such access from the jwt 'topics' field.
    OAuthKafkaPrincipal principal = (OAuthKafkaPrincipal) requestContext.principal();
    // The claim should be a JSON array of objects whose 'pattern' and 'access' fields fill
    // TopicAccess.
    JsonNode topicsNode = principal.getJwt().getJSON().get("topics");
    TopicAccess topicAccesses[];

    try
    {
      // If the claim converts to null, an empty array is used instead, so every topic action is
      // then denied.
      topicAccesses = Objects.requireNonNullElse(mapper.treeToValue(topicsNode, TopicAccess[].class), new TopicAccess[0]);

      for (var action : actions)
      {
        // Authorise any action on a CLUSTER and GROUP only if the principal sent a jwt.
        // Authorise only topics granted in 'topics' JSON field.
        if (action.resourcePattern().resourceType().equals(ResourceType.CLUSTER) || action.resourcePattern().resourceType().equals(ResourceType.GROUP))
        {
          results.add(AuthorizationResult.ALLOWED);
        }
        else
        {
          boolean topicAccessFound = false;
          for (var t : topicAccesses)
          {
            // Only TOPIC actions are matched against grants; any other resource type, such as
            // TRANSACTIONAL_ID, falls through to denial.
            if (action.resourcePattern().resourceType().equals(ResourceType.TOPIC))
            {
              // If the pattern contains '*', every '*' is removed and the rest is used as a name
              // prefix: 'orders*' allows 'orders' and 'orders-eu', and 'a*b' becomes the prefix
              // 'ab'. Without '*', the name must match exactly.
              if (t.pattern.contains("*") ? action.resourcePattern().name().startsWith(t.pattern.replace("*", "")) : action.resourcePattern().name().equals(t.pattern))
              {
                // Each grant covers one operation; an access value other than write, read or
                // describe maps to null and never matches.
                if (action.operation().equals(operationToAclOperation(t.access)))
                {
                  results.add(AuthorizationResult.ALLOWED);
                  topicAccessFound = true;
                  // The first matching grant ends the loop, so one action never adds two results.
                  break;
                }
              }
            }
          }

          // No matching grant: log the request and deny it.
          if (!topicAccessFound)
          {
            GRANT_LOG.info("Operation: " + action.operation().toString());
            GRANT_LOG.info("ResourcePattern: " + action.resourcePattern().toString());
            GRANT_LOG.info("resourceReferenceCount: " + action.resourceReferenceCount());
            GRANT_LOG.info("logIfAllowed: " + action.logIfAllowed());
            GRANT_LOG.info("logIfDenied: " + action.logIfDenied());
            results.add(AuthorizationResult.DENIED);
          }
        }
      }
    }
    catch (JsonProcessingException e)
    {
      // A conversion failure denies the whole batch and drops any results already added for
      // earlier actions.
      GRANT_LOG.warn(e.getMessage());
      return Collections.nCopies(actions.size(), AuthorizationResult.DENIED);
    }
    return results;
  }

  /**
   * Matching is case-sensitive, so 'Write' maps to null and grants nothing.
   */
  private AclOperation operationToAclOperation(String operation)
  {
    switch(operation)
    {
      case "write":
        return AclOperation.WRITE;
      case "read":
        return AclOperation.READ;
      case "describe":
        return AclOperation.DESCRIBE;
      default:
        return null;
    }
  }

  /**
   * ACL creation, deletion and listing are passed unchanged to AclAuthorizer.
   */
  @Override
  public List<? extends CompletionStage<AclCreateResult>> createAcls(AuthorizableRequestContext authorizableRequestContext, List<AclBinding> list)
  {
    return super.createAcls(authorizableRequestContext, list);
  }

  @Override
  public List<? extends CompletionStage<AclDeleteResult>> deleteAcls(AuthorizableRequestContext authorizableRequestContext, List<AclBindingFilter> list)
  {
    return super.deleteAcls(authorizableRequestContext, list);
  }

  @Override
  public Iterable<AclBinding> acls(AclBindingFilter aclBindingFilter)
  {
    return super.acls(aclBindingFilter);
  }

  @Override
  public void close()
  {
    super.close();
  }

  @Override
  public void configure(Map<String, ?> map)
  {
    super.configure(map);
  }

}
