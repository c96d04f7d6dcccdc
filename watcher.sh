#!/bin/bash
# Starts the card watcher in the current folder, the one that holds id.sys, with the arguments
# given (--check, --demo). Exit 3 means the card service was lost: the watcher is started again.
# Exit 0 (stopped) and 2 (another copy is running) end it.
root=$(cd "$(dirname "$0")" && pwd)
while true; do
    java -cp "$root/target/classes:$root/target/lib/*" CardWatcher "$@"
    code=$?
    [ "$code" = 3 ] || exit "$code"
    echo "$(date '+%Y-%m-%d %H:%M:%S')  card service lost, restarting to reconnect"
    sleep 2
done
