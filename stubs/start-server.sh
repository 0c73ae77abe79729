#!/bin/bash
# start-server.sh: starts the server stand-in for the driver's tests (see stubs/server/StandIn.java).
# Run as root; a second run finds everything up and only checks it. It
# - installs PostgreSQL 15 if missing and starts Debian's cluster 15/main,
# - lets the test roles in over 127.0.0.1 with md5 ("PLAINUSER" with cleartext password),
# - loads stubs/server/setup.sql once (when database "TEST" is missing), its large-object functions on
#   every start,
# - builds the stand-in with javac and starts it in the background, then waits until it answers.
# Settings (environment): PORT (stand-in, default 54321; or the first argument), PG_PORT (default:
# the cluster's port), STANDIN_DIR (build, key stores and logs, default /tmp/standin).
# Logs: $STANDIN_DIR/start-server.log (this script), $STANDIN_DIR/standin.log (the stand-in).
# TLS: a self-signed key store is made in $STANDIN_DIR (server.p12, password changeit); clients trust
# $STANDIN_DIR/truststore.p12 (password changeit).
# The kci stand-in (stubs/kci/kci.c, the driver's native library for UseCompress and shared memory) is
# built with gcc into $KCI_DIR/libkci.so (KCI_DIR default $STANDIN_DIR/kci); the JVM finds it through
# java.library.path.
# DATA_DIR: start a stand-in for shared-memory connections (ConnMode=shared_memory, DataDir) instead: it
# listens on the Unix-domain socket $DATA_DIR/shm.sock (no TCP port) and keeps build and logs in
# $DATA_DIR. stubs/bin/get_connect (AutoStartup) runs this script so.
set -u
HERE=$(cd "$(dirname "$0")" && pwd)
PORT=${1:-${PORT:-54321}}
DATA_DIR=${DATA_DIR:-}
DIR=${DATA_DIR:-${STANDIN_DIR:-/tmp/standin}}
mkdir -p "$DIR"
LOG=$DIR/start-server.log
exec > >(tee -a "$LOG") 2>&1
say() { echo "$(date '+%F %T') start-server: $*"; }
fail() { say "FAILED: $*"; exit 1; }
answers() { timeout 2 bash -c "exec 3<>/dev/tcp/127.0.0.1/$1" 2>/dev/null; }
pg() { runuser -u postgres -- env PGCONNECT_TIMEOUT=10 psql -X -q -At -p "$PG_PORT" "$@"; }
export DEBIAN_FRONTEND=noninteractive

# 1. PostgreSQL 15 and a JDK
if [ ! -x /usr/lib/postgresql/15/bin/postgres ] || ! command -v pg_ctlcluster >/dev/null; then
	say "installing postgresql-15"
	timeout 900 apt-get update || fail "apt-get update"
	apt-cache policy postgresql-15
	timeout 1800 apt-get install -y postgresql-15 || fail "apt-get install postgresql-15"
fi
if ! command -v javac >/dev/null || ! command -v keytool >/dev/null; then
	say "installing a JDK"
	timeout 900 apt-get update || fail "apt-get update"
	timeout 1800 apt-get install -y openjdk-17-jdk-headless || fail "apt-get install openjdk-17-jdk-headless"
fi
if ! command -v gcc >/dev/null || [ ! -f /usr/include/zlib.h ]; then
	say "installing gcc and zlib1g-dev"
	timeout 900 apt-get update || fail "apt-get update"
	timeout 1800 apt-get install -y gcc zlib1g-dev || fail "apt-get install gcc zlib1g-dev"
fi
cluster() { pg_lsclusters -h | awk '$1 == "15" && $2 == "main" { print $'"$1"' }'; }
if [ -z "$(cluster 3)" ]; then
	say "creating cluster 15/main"
	pg_createcluster 15 main || fail "pg_createcluster 15 main"
fi
PG_PORT=${PG_PORT:-$(cluster 3)}

# 2. md5 (and for "PLAINUSER" cleartext) over 127.0.0.1, ahead of the cluster's own rules
HBA=/etc/postgresql/15/main/pg_hba.conf
if ! grep -q 'server stand-in' "$HBA"; then
	say "adding the stand-in's rules to $HBA"
	{
		echo '# server stand-in (stubs/start-server.sh): md5 for the test roles, cleartext for "PLAINUSER"'
		echo 'host    all    "PLAINUSER"    127.0.0.1/32    password'
		echo 'host    all    all            127.0.0.1/32    md5'
		cat "$HBA"
	} > "$DIR/pg_hba.conf" && cat "$DIR/pg_hba.conf" > "$HBA" || fail "writing $HBA"
	[ "$(cluster 4)" = online ] && pg_ctlcluster --skip-systemctl-redirect 15 main reload
fi

# 3. the cluster
if [ "$(cluster 4)" != online ]; then
	say "starting cluster 15/main"
	pg_ctlcluster --skip-systemctl-redirect 15 main start || fail "pg_ctlcluster 15 main start (see /var/log/postgresql/)"
fi
for i in $(seq 60); do
	pg_isready -q -h 127.0.0.1 -p "$PG_PORT" && break
	[ "$i" = 60 ] && fail "PostgreSQL does not answer on 127.0.0.1:$PG_PORT"
	sleep 1
done

# 4. setup.sql, once
HAS_TEST=$(pg -d postgres -c "select 1 from pg_database where datname = 'TEST'") || fail "psql as postgres"
if [ "$HAS_TEST" != 1 ]; then
	say "loading stubs/server/setup.sql"
	if ! pg -d postgres -v ON_ERROR_STOP=1 < "$HERE/server/setup.sql"; then
		pg -d postgres -c 'drop database if exists "TEST"'
		fail "setup.sql"
	fi
fi
# its large-object functions on every start, for a "TEST" made by an earlier one too
{ echo 'SET search_path = sys_catalog, pg_catalog;'; sed -n '/^-- Large-object functions/,$p' "$HERE/server/setup.sql"; } \
	| pg -d TEST -v ON_ERROR_STOP=1 || fail "the large-object functions of setup.sql"

# 5. the kci stand-in
KCI_DIR=${KCI_DIR:-$DIR/kci}
if [ -z "$DATA_DIR" ] && { [ ! -f "$KCI_DIR/libkci.so" ] || [ "$HERE/kci/kci.c" -nt "$KCI_DIR/libkci.so" ]; }; then
	say "building $KCI_DIR/libkci.so"
	JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
	mkdir -p "$KCI_DIR" && gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
		-o "$KCI_DIR/libkci.so.$$" "$HERE/kci/kci.c" -lz && mv "$KCI_DIR/libkci.so.$$" "$KCI_DIR/libkci.so" \
		|| fail "gcc stubs/kci/kci.c"
fi

# 6. the stand-in
if [ -n "$DATA_DIR" ]; then
	WHERE=$DATA_DIR/shm.sock
	ready() { [ -S "$WHERE" ] && kill -0 "$(cat "$DIR/standin.pid" 2>/dev/null)" 2>/dev/null; }
else
	WHERE=127.0.0.1:$PORT
	ready() { answers "$PORT"; }
fi
if ready; then
	say "stand-in already answers on $WHERE (PostgreSQL on $PG_PORT)"
	exit 0
fi
rm -rf "$DIR/classes"
javac -nowarn -d "$DIR/classes" "$HERE"/server/*.java || fail "javac"
KEYSTORE=
if [ -z "$DATA_DIR" ] && [ ! -f "$DIR/truststore.p12" ]; then
	rm -f "$DIR/server.p12" "$DIR/server.crt"
	keytool -genkeypair -keystore "$DIR/server.p12" -storetype PKCS12 -storepass changeit -alias standin \
		-keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 \
		&& keytool -exportcert -keystore "$DIR/server.p12" -storepass changeit -alias standin -file "$DIR/server.crt" \
		&& keytool -importcert -noprompt -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit \
			-alias standin -file "$DIR/server.crt" || fail "keytool"
fi
[ -z "$DATA_DIR" ] && KEYSTORE=$DIR/server.p12
say "starting the stand-in on $WHERE (PostgreSQL on $PG_PORT)"
PORT=$PORT PG_PORT=$PG_PORT DATA_DIR=$DATA_DIR STANDIN_KEYSTORE=$KEYSTORE STANDIN_KEYSTORE_PASSWORD=changeit \
	setsid nohup java -cp "$DIR/classes" StandIn >> "$DIR/standin.log" 2>&1 < /dev/null &
echo $! > "$DIR/standin.pid"
for i in $(seq 60); do
	ready && { say "stand-in answers on $WHERE (pid $(cat "$DIR/standin.pid"))"; exit 0; }
	kill -0 "$(cat "$DIR/standin.pid")" 2>/dev/null || fail "the stand-in stopped (see $DIR/standin.log)"
	sleep 1
done
fail "the stand-in does not answer on $WHERE (see $DIR/standin.log)"
