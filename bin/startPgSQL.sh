#!/bin/sh
# Stand-in for the host's script that starts its PostgreSQL (the data-migration tool runs it):
# this machine's server on 127.0.0.1:5432, started when it does not answer.
pg_isready -h 127.0.0.1 -p 5432 -q && exit 0
pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
