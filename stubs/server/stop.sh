#!/bin/bash
# Stops the stand-in server that start.sh started (by the pid in server.pid). PostgreSQL keeps
# running.
set -euo pipefail
cd "$(dirname "$0")"

PID_FILE="$PWD/server.pid"
if [ ! -f "$PID_FILE" ]; then
  echo "stand-in server not running (no server.pid)"
  exit 0
fi
pid=$(cat "$PID_FILE")
if kill -0 "$pid" 2>/dev/null; then
  kill -TERM "$pid"
  for ((i = 0; i < 20; i++)); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 0.5
  done
  if kill -0 "$pid" 2>/dev/null; then
    kill -KILL "$pid"
  fi
fi
rm -f "$PID_FILE"
echo "stand-in server stopped"
