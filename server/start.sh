#!/usr/bin/env bash
# Starts the Cene app's local backend: PostgreSQL (a cluster of the project's own, created with
# its role and database when missing), then parse-server (index.js) on http://localhost:1337/parse,
# and waits until it answers with the sample clips in place. Run as root; a second run restarts
# the server, which seeds the sample clips anew.
set -euo pipefail
cd "$(dirname "$0")"

PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
PGDATA=/var/lib/postgresql/cene
PGPORT=5433
LOG=/tmp/cene-server.log
PIDFILE=/tmp/cene-server.pid
as_pg() { runuser -u postgres -- "$@"; }

if [ ! -s "$PGDATA/PG_VERSION" ]; then
  install -d -o postgres -g postgres "$PGDATA"
  as_pg "$PG_BIN/initdb" -D "$PGDATA" -A trust -U postgres >/dev/null
fi
if ! as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" status >/dev/null; then
  as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" -w -l "$PGDATA/server.log" \
    -o "-p $PGPORT -k /tmp -c listen_addresses=localhost" start >/dev/null
fi
as_pg "$PG_BIN/createuser" -h localhost -p "$PGPORT" cene 2>/dev/null || true
as_pg "$PG_BIN/createdb" -h localhost -p "$PGPORT" -O cene cene 2>/dev/null || true

[ -d node_modules ] || npm ci --no-audit --no-fund
if [ -f "$PIDFILE" ]; then
  kill "$(cat "$PIDFILE")" 2>/dev/null && sleep 1 || true
fi
DATABASE_URI="postgres://cene@localhost:$PGPORT/cene" PARSE_MASTER_KEY=cene-local-master-key \
  nohup node index.js >"$LOG" 2>&1 &
echo $! >"$PIDFILE"

for _ in $(seq 1 120); do
  if grep -q "Cene server ready" "$LOG"; then
    tail -n 1 "$LOG"
    exit 0
  fi
  kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
  sleep 0.5
done
echo "The Cene server did not start:" >&2
cat "$LOG" >&2
exit 1
