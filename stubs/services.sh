#!/bin/bash
# Starts what the watcher and its tests need on this machine (Debian, as root, no systemd): pcscd
# with the vsmartcard-vpcd virtual card reader, and PostgreSQL with the user and database that
# id.sys (lines 1-3) names, loaded with schema.sql. Installs what is missing, with Xvfb for the
# tests and fonts-thai-tlwg for the Thai text. Safe to run twice.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)

missing=""
for p in pcscd vsmartcard-vpcd postgresql xvfb xauth fonts-thai-tlwg; do
    dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

pidof pcscd >/dev/null || pcscd
for i in $(seq 20); do [ -S /run/pcscd/pcscd.comm ] && break; sleep 0.5; done

url=$(sed -n 1p "$root/id.sys" | tr -d '\r')
user=$(sed -n 2p "$root/id.sys" | tr -d '\r')
pass=$(sed -n 3p "$root/id.sys" | tr -d '\r')
db=${url##*/}
db=${db%%\?*}
version=$(ls /etc/postgresql | sort -V | tail -n 1)
pg_ctlcluster "$version" main status >/dev/null 2>&1 || pg_ctlcluster "$version" main start
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v u="$user" -v p="$pass" -v d="$db" <<'SQL'
select format('create role %I login', :'u') where not exists (select from pg_roles where rolname = :'u') \gexec
select format('alter role %I password %L', :'u', :'p') \gexec
select format('create database %I owner %I', :'d', :'u') where not exists (select from pg_database where datname = :'d') \gexec
SQL
PGPASSWORD="$pass" PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h localhost -U "$user" -d "$db" -f "$root/schema.sql"
