#!/bin/bash
# Builds the plug-in, then runs ZooKeeper, the OAuth stand-in and a Kafka broker that loads it; Ctrl-C stops all three.
cd "$(dirname "$0")"
mvn -B -q package dependency:copy-dependencies -DskipTests || exit 1
CP="target/classes:target/dependency/*"
rm -rf /tmp/cheetah
java -Dzookeeper.admin.enableServer=false -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain 2181 /tmp/cheetah/zookeeper &
ZOOKEEPER=$!
java -cp "$CP" stubs/OAuthServer.java &
OAUTH=$!
trap 'kill $ZOOKEEPER $OAUTH' EXIT
until curl -s localhost:8080/jwks > /dev/null; do sleep 1; done
java -cp "$CP" kafka.Kafka config/server.properties
