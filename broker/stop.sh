#!/usr/bin/env bash
# Ends the name server and broker that start.sh started, and waits for them to exit.
cd "$(dirname "$0")/run" || exit 0
for pid in broker.pid namesrv.pid; do
    [ -f "$pid" ] || continue
    kill "$(cat "$pid")" 2>/dev/null
    for _ in $(seq 30); do
        kill -0 "$(cat "$pid")" 2>/dev/null || break
        sleep 1
    done
    rm -f "$pid"
done
exit 0
