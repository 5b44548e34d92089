#!/bin/bash
# Stops the set-top box stand-in started by stubs/box/start.sh: only the smbd, nmbd and Box.java whose pids it
# recorded (and that still run on its work folder), then drops the generated share files.
WORK=${BOX_WORK:-/tmp/tvconnect-box}
for f in "$WORK/box.pid" "$WORK"/run/smbd*.pid "$WORK"/run/nmbd*.pid; do
	[ -f "$f" ] || continue
	pid=$(cat "$f")
	if [ -n "$pid" ] && tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -qF "$WORK/"; then
		kill "$pid"
		for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
		kill -9 "$pid" 2>/dev/null || true
	fi
	rm -f "$f"
done
# smbd starts samba-dcerpcd and its rpcd workers on demand: they run on the same smb.conf
pkill -f -- "--configfile=$WORK/smb.conf" 2>/dev/null || true
rm -rf "$WORK/share"
exit 0
