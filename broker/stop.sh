#!/usr/bin/env bash
# Ends the name server and broker that start.sh started.
cd "$(dirname "$0")/run" || exit 0
for pid in broker.pid namesrv.pid; do
    [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null
    rm -f "$pid"
done
exit 0
