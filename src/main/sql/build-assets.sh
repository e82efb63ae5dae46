#!/bin/bash
# Builds the database assets from the SQL beside this script: sample.db (schema + seed) and Offline.db
# (schema + offline tables + seed). Usage: bash src/main/sql/build-assets.sh [out-dir (default src/main/assets)]
set -e
D=$(cd "$(dirname "$0")" && pwd); OUT=${1:-$D/../assets}
mkdir -p "$OUT"; rm -f "$OUT/sample.db" "$OUT/Offline.db"
{ echo "PRAGMA page_size=1024;"; cat "$D/schema.sql" "$D/seed.sql"; } | sqlite3 "$OUT/sample.db"
{ echo "PRAGMA page_size=1024;"; cat "$D/schema.sql" "$D/offline.sql" "$D/seed.sql"; } | sqlite3 "$OUT/Offline.db"
