#!/usr/bin/env bash
# Prepares the stand-in backend (stubs/backend, not the real server) for tests and runs: installs its
# npm packages, and makes in target/backend/ a self-signed key+cert for the app's hosts, a PKCS12
# trust store holding that cert (password changeit) and a jdk.net.hosts.file mapping the hosts to
# 127.0.0.1. Idempotent; run from the repo root.
set -euo pipefail

if [ ! -d stubs/backend/node_modules ]; then
    (cd stubs/backend && npm ci --no-audit --no-fund --loglevel=error >/dev/null)
fi

HOSTS="www.player-service.example service.example www.player.example push.example www.appvendor.example cdn.example cdn.player.example cdn.media.example"
OUT=target/backend
mkdir -p "$OUT"

if [ ! -f "$OUT/cert.pem" ]; then
    SAN=""
    for h in $HOSTS localhost; do SAN="${SAN}DNS:$h,"; done
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=tplayer stand-in backend" \
        -addext "subjectAltName=${SAN}IP:127.0.0.1" \
        -keyout "$OUT/key.pem" -out "$OUT/cert.pem" >/dev/null 2>&1
    rm -f "$OUT/truststore.p12"
fi

if [ ! -f "$OUT/truststore.p12" ]; then
    keytool -importcert -noprompt -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass changeit \
        -alias tplayer-backend -file "$OUT/cert.pem" >/dev/null 2>&1
fi

{
    echo "127.0.0.1 localhost"
    for h in $HOSTS; do echo "127.0.0.1 $h"; done
} > "$OUT/hosts"

echo "prepare.sh: stand-in backend ready ($OUT: key.pem cert.pem truststore.p12 hosts)"
