#!/usr/bin/env bash
# Starts the stand-ins afresh (their state lives in memory): GID on https://localhost:8443/gid,
# SEFAZ on https://localhost:8444/ws.
# Makes the certificates first when they are missing (stubs/certificados.sh).
set -eu
cd "$(dirname "$0")/.."
bash stubs/certificados.sh
pkill -f "stubs/Substitutos.java" 2>/dev/null || true
sleep 1
nohup java stubs/Substitutos.java > /tmp/substitutos.log 2>&1 &
for i in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/8444) 2>/dev/null && exit 0; sleep 1; done
echo "Substitutos não iniciaram:"; cat /tmp/substitutos.log; exit 1
