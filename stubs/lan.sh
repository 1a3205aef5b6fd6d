#!/usr/bin/env bash
# Stand-in LAN, not a real network: runs a command as the phone on a private two-host network.
#
#   sudo stubs/lan.sh <command...>        e.g.  sudo stubs/lan.sh mvn -B -o test
#
# As root it makes two network namespaces joined by a veth pair: "phone" (10.77.0.1/24), where the
# command runs (the app under Robolectric), and "world" (10.77.0.2/24), where the world program
# (stubs/world: the speaker, the NAS and the web services of stubs/hosts) runs. Loopback is up in
# both and there is no route out, so nothing leaves the machine. Maven fetches and compiles outside
# first; inside, run it offline (-o). Everything is torn down afterwards, on failure too.
# LAN_PHONE / LAN_WORLD name the namespaces (default phone / world), for two runs side by side.
# The world's output goes to target/lan/<world>.log.
set -euo pipefail
cd "$(dirname "$0")/.."
[ $# -gt 0 ] || { echo "usage: stubs/lan.sh <command...>" >&2; exit 2; }
PHONE=${LAN_PHONE:-phone}
WORLD=${LAN_WORLD:-world}
LAN=target/lan
LOG=$LAN/$WORLD.log
WORLD_PID=

teardown() {
	set +e
	if [ -n "$WORLD_PID" ]; then
		kill "$WORLD_PID" 2>/dev/null
		for _ in 1 2 3 4 5 6 7 8 9 10; do kill -0 "$WORLD_PID" 2>/dev/null || break; sleep 0.5; done
		kill -9 "$WORLD_PID" 2>/dev/null
	fi
	for ns in "$PHONE" "$WORLD"; do
		if [ -e "/run/netns/$ns" ]; then
			for pid in $(ip netns pids "$ns" 2>/dev/null); do kill -9 "$pid" 2>/dev/null; done
			ip netns del "$ns"
		fi
	done
}

for ns in "$PHONE" "$WORLD"; do
	if [ -e "/run/netns/$ns" ]; then
		echo "lan.sh: network namespace $ns exists (another run?); set LAN_PHONE/LAN_WORLD" >&2
		exit 1
	fi
done

# Outside: dependencies (also surefire's JUnit 4 provider, which Maven fetches only when tests run),
# the compiled code and the world's class path. Offline first, online only when that fails.
mkdir -p "$LAN"
SUREFIRE=$(sed -n '/<artifactId>maven-surefire-plugin</{n;s/.*<version>\(.*\)<\/version>.*/\1/p;}' pom.xml)
prepare() {
	mvn -B -q "$@" test -DskipTests dependency:build-classpath -DexcludeArtifactIds=android-all -Dmdep.outputFile="$LAN/classpath" &&
	mvn -B -q "$@" dependency:get -Dartifact="org.apache.maven.surefire:surefire-junit4:$SUREFIRE"
}
prepare -o >/dev/null 2>&1 || prepare

# HTTPS: a key store for the world's names in stubs/hosts, and the trust store the app's JVM and the world's
# (the speaker fetches https streams) get (made anew when older than a day or than stubs/hosts; runs side by side share them).
if [ -z "$(find "$LAN/truststore.jks" -mtime -1 -newer stubs/hosts 2>/dev/null)" ]; then
	rm -f "$LAN/world.jks" "$LAN/world.crt" "$LAN/truststore.jks"
	SAN=$(awk '$1 == "10.77.0.2" { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)ip:10.77.0.2
	keytool -genkeypair -keystore "$LAN/world.jks" -storepass changeit -keypass changeit -alias world \
		-keyalg RSA -keysize 2048 -validity 7 -dname CN=world -ext "SAN=$SAN" 2>/dev/null
	keytool -exportcert -keystore "$LAN/world.jks" -storepass changeit -alias world -file "$LAN/world.crt" 2>/dev/null
	keytool -importcert -noprompt -keystore "$LAN/truststore.jks" -storepass changeit -alias world \
		-file "$LAN/world.crt" 2>/dev/null
fi

trap teardown EXIT
trap 'exit 130' INT TERM
ip netns add "$PHONE"
ip netns add "$WORLD"
ip link add lan0 netns "$PHONE" type veth peer name lan0 netns "$WORLD"
ip -n "$PHONE" addr add 10.77.0.1/24 dev lan0
ip -n "$WORLD" addr add 10.77.0.2/24 dev lan0
for ns in "$PHONE" "$WORLD"; do
	ip -n "$ns" link set lo up
	ip -n "$ns" link set lan0 up
	ip -n "$ns" route add 224.0.0.0/4 dev lan0
done

# Each side gets its own host name (phone / world, both in stubs/hosts): with -Djdk.net.hosts.file
# a JVM resolves its own name only through that file.
: >"$LOG"
ip netns exec "$WORLD" unshare --uts sh -c 'hostname world && exec "$@"' sh \
	java -cp "$(cat "$LAN/classpath"):target/test-classes:target/classes" \
	-Djdk.net.hosts.file=stubs/hosts -Dworld.keystore="$LAN/world.jks" -Djavax.net.ssl.trustStore="$LAN/truststore.jks" \
	-Djavax.net.ssl.trustStorePassword=changeit world.World >"$LOG" 2>&1 &
WORLD_PID=$!
for _ in $(seq 240); do
	grep -q '^world ready' "$LOG" 2>/dev/null && break
	if ! kill -0 "$WORLD_PID" 2>/dev/null || grep -q '^Exception in thread "main"' "$LOG" 2>/dev/null; then
		cat "$LOG" >&2
		echo "lan.sh: the world program failed" >&2
		exit 1
	fi
	sleep 0.5
done
grep -q '^world ready' "$LOG" || { cat "$LOG" >&2; echo "lan.sh: the world program never got ready" >&2; exit 1; }

# In the background with wait, so that a signal to this script tears down at once (stdin stays the caller's).
ip netns exec "$PHONE" unshare --uts sh -c 'hostname phone && exec "$@"' sh "$@" <&0 &
set +e
wait $!
exit $?
