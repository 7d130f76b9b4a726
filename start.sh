#!/usr/bin/env bash
# Records the example's pages in the fixed conf (sha256sum stands in for the publishing side),
# then serves the example web app on http://localhost:8080/.
set -e
cd "$(dirname "$0")"
conf=/export/home/iguard/syncserver/mod_jee/mod_iguard3.conf
mkdir -p "$(dirname "$conf")"
find "$PWD/example" -path "$PWD/example/WEB-INF" -prune -o -type f -print0 | xargs -0 sha256sum > "$conf"
MAVEN_OPTS="$MAVEN_OPTS -Dfile.encoding=GBK" exec mvn -B tomcat7:run
