#!/usr/bin/env bash
# Stand-in for the device's per-app traffic counters, /proc/uid_stat/<uid>/tcp_rcv and tcp_snd,
# which Linux does not have. It runs a command in a private mount namespace whose /proc holds a
# uid_stat directory: the one given with -d (bound in, so files changed there during the run are
# seen inside), or else an empty writable one. Needs root.
#
# usage: stubs/uid_stat.sh [-d DIR] command [args...]
set -e
if [ "$1" = "-d" ]; then
    export UID_STAT_DIR=$(realpath "$2")
    shift 2
fi
exec unshare --mount --propagation private -- bash -c '
    set -e
    real=$(mktemp -d)
    mount -t proc proc "$real"
    mount -t tmpfs tmpfs /proc
    ln -s "$real"/* /proc/
    mkdir /proc/uid_stat
    if [ -n "$UID_STAT_DIR" ]; then
        mount --bind "$UID_STAT_DIR" /proc/uid_stat
    fi
    exec "$@"' uid_stat "$@"
