#!/bin/bash
# Starts the stand-in server (it stands in for the app's Parse backend, TriMet's web services, the
# app's own alerts/stats/cards service and Twitter's list timeline; see server.js):
# PostgreSQL (Debian's cluster, with the role and database created when missing), `npm ci` when
# node_modules is missing, then server.js in the background. Waits until the server answers.
# Settings (environment): PORT (1337), PARSE_MASTER_KEY, DB_NAME, DB_USER, DB_PASSWORD
# (each "portlandbus" by default; letters, digits, "_" and "-" only), START_TIMEOUT (seconds, 120).
# Writes server.pid and server.log beside this script; stop.sh stops the server.
set -euo pipefail
cd "$(dirname "$0")"

export PORT="${PORT:-1337}"
DB_NAME="${DB_NAME:-portlandbus}"
DB_USER="${DB_USER:-portlandbus}"
DB_PASSWORD="${DB_PASSWORD:-portlandbus}"
TIMEOUT="${START_TIMEOUT:-120}"
PID_FILE="$PWD/server.pid"
LOG_FILE="$PWD/server.log"

if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  echo "stand-in server already running (pid $(cat "$PID_FILE")) on port $PORT"
  exit 0
fi

as_postgres() {
  if [ "$(id -u)" = 0 ]; then
    (cd / && runuser -u postgres -- "$@")
  else
    (cd / && sudo -u postgres "$@")
  fi
}

# PostgreSQL: the first cluster Debian knows of, created when there is none, started when down.
cluster=$(pg_lsclusters --no-header | head -n 1)
if [ -z "$cluster" ]; then
  pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -n 1)" main
  cluster=$(pg_lsclusters --no-header | head -n 1)
fi
read -r pg_version pg_name pg_port pg_status _ <<<"$cluster"
case "$pg_status" in
  online*) ;;
  *) pg_ctlcluster "$pg_version" "$pg_name" start ;;
esac

as_postgres psql -q -p "$pg_port" -v ON_ERROR_STOP=1 \
  -v user="$DB_USER" -v password="$DB_PASSWORD" -v db="$DB_NAME" <<'SQL'
SELECT NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') AS create_role \gset
\if :create_role
CREATE ROLE :"user" LOGIN PASSWORD :'password';
\endif
SELECT NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') AS create_db \gset
\if :create_db
CREATE DATABASE :"db" OWNER :"user";
\endif
SQL

if [ ! -d node_modules ]; then
  npm ci --no-audit --no-fund
fi

# parse-server takes user and password from the URI as they are (no %-decoding).
export DATABASE_URI="postgres://$DB_USER:$DB_PASSWORD@127.0.0.1:$pg_port/$DB_NAME"

# setsid: the server outlives the shell (and the process group) that started it.
setsid node server.js >"$LOG_FILE" 2>&1 </dev/null &
pid=$!
echo "$pid" >"$PID_FILE"

for ((i = 0; i < TIMEOUT; i++)); do
  if curl -fsS -o /dev/null "http://127.0.0.1:$PORT/ready" 2>/dev/null; then
    echo "stand-in server running (pid $pid) on http://127.0.0.1:$PORT, log $LOG_FILE"
    exit 0
  fi
  if ! kill -0 "$pid" 2>/dev/null; then
    rm -f "$PID_FILE"
    echo "stand-in server exited during start; its log:" >&2
    tail -n 40 "$LOG_FILE" >&2
    exit 1
  fi
  sleep 1
done
echo "stand-in server did not answer within ${TIMEOUT}s; its log:" >&2
tail -n 40 "$LOG_FILE" >&2
kill "$pid" 2>/dev/null || true
rm -f "$PID_FILE"
exit 1
