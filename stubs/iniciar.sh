#!/usr/bin/env bash
# Starts the stand-ins afresh (their state lives in memory): the GID on https://localhost:8443/gid.
# Makes the certificates first when they are missing (stubs/certificados.sh).
set -eu
cd "$(dirname "$0")/.."
bash stubs/certificados.sh
pkill -f "stubs/gid/ServidorGid.java" 2>/dev/null || true
sleep 1
nohup java stubs/gid/ServidorGid.java 8443 > /tmp/servidor-gid.log 2>&1 &
for i in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null && exit 0; sleep 1; done
echo "GID substituto não iniciou:"; cat /tmp/servidor-gid.log; exit 1
