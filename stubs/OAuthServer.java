// Stand-in for the OAuth authorization server (a sign-in service, not rebuilt): serves its RSA key as a JWKS
// at http://localhost:8080/jwks and signs the JSON claims POSTed to /token, adding iss, iat, exp and typ.
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class OAuthServer
{
  static final String ISSUER = "http://localhost:8080";

  public static void main(String[] args) throws Exception
  {
    RSAKey key = new RSAKeyGenerator(2048).keyID("stub").keyUse(KeyUse.SIGNATURE).generate();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
    server.createContext("/jwks", exchange -> reply(exchange, 200, new JWKSet(key.toPublicJWK()).toString()));
    server.createContext("/token", exchange ->
    {
      try
      {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Date now = new Date();
        // Any JSON object POSTed here is signed as given, with no client authentication or grant
        // type, unlike an OAuth token endpoint, which authenticates the client before issuing a
        // token.
        JWTClaimsSet claims = new JWTClaimsSet.Builder(JWTClaimsSet.parse(body)).issuer(ISSUER).claim("typ", "Bearer")
            .issueTime(now).expirationTime(new Date(now.getTime() + 3600_000)).build();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(key));
        reply(exchange, 200, jwt.serialize());
      }
      catch (Exception e)
      {
        reply(exchange, 400, e.toString());
      }
    });
    server.start();
  }

  static void reply(HttpExchange exchange, int status, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
