#!/usr/bin/env bash
# Starts the service locally from the project's root, after `mvn -B verify`: the machine's
# PostgreSQL (role and database "integrations"), the schema and the stand-in settings rows, the
# Perfios GST and LOS stand-in (stubs/PerfiosGstStub.java, port 8090) in the background, and then
# the service on port 8080 in the foreground. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! pg_isready -q -h localhost -p 5432; then
    command -v pg_ctlcluster >/dev/null || { apt-get update -q && apt-get install -y -q postgresql; }
    read -r version cluster < <(pg_lsclusters -h | head -1 | awk '{print $1, $2}')
    pg_ctlcluster "$version" "$cluster" start
    until pg_isready -q -h localhost -p 5432; do sleep 1; done
fi

as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'integrations'")" = 1 ] \
    || as_postgres "CREATE ROLE integrations LOGIN PASSWORD 'integrations'"
[ "$(as_postgres "SELECT 1 FROM pg_database WHERE datname = 'integrations'")" = 1 ] \
    || as_postgres "CREATE DATABASE integrations OWNER integrations"
PGPASSWORD=integrations psql -q -v ON_ERROR_STOP=1 -h localhost -U integrations -d integrations \
    -f src/main/resources/schema.sql -f stubs/seed.sql

java stubs/PerfiosGstStub.java 8090 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null; do kill -0 $stub; sleep 1; done

java -jar target/perfios-gst.jar
