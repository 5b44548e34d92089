#!/bin/bash
# Starts the set-top box stand-in on the given loopback addresses (default 127.0.0.1): Samba serving the
# guest share MediaCenter over SMB1 (a folder of its own per address) and stubs/box/Box.java answering
# the box's HTTP verbs on port 80, with nmbd for its NetBIOS name, both bound to those addresses only. Work folder: $BOX_WORK.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
WORK=${BOX_WORK:-/tmp/tvconnect-box}
export PATH=$PATH:/usr/sbin:/sbin
[ $# -gt 0 ] || set -- 127.0.0.1
"$HERE/stop.sh"
if ! command -v smbd >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi
rm -rf "$WORK/run" "$WORK/lock" "$WORK/state" "$WORK/cache" "$WORK/private" "$WORK/share"
mkdir -p "$WORK"/{run,lock,state,cache,private,share}
ifaces=""
for a in "$@"; do ifaces="$ifaces $a/8"; mkdir -p "$WORK/share/$a/.system"; done
cat > "$WORK/smb.conf" <<CONF
# Samba of the set-top box stand-in, written by stubs/box/start.sh
[global]
	server role = standalone server
	netbios name = TVBOX
	server min protocol = NT1
	map to guest = Bad User
	ntlm auth = yes
	interfaces =$ifaces
	bind interfaces only = yes
	smb ports = 445 139
	pid directory = $WORK/run
	lock directory = $WORK/lock
	state directory = $WORK/state
	cache directory = $WORK/cache
	private dir = $WORK/private
	log file = $WORK/smbd.log
	load printers = no
	printcap name = /dev/null
	disable spoolss = yes
[MediaCenter]
	path = $WORK/share/%i
	guest ok = yes
	read only = yes
CONF
smbd -D -s "$WORK/smb.conf"
nmbd -D -s "$WORK/smb.conf"
nohup java -Djava.awt.headless=true -Dbox.dir="$WORK/share" -Dbox.channels="$HERE/channels.txt" \
	"$HERE/Box.java" "$@" >"$WORK/box.log" 2>&1 </dev/null &
echo $! >"$WORK/box.pid"
for i in $(seq 120); do
	ok=1
	for a in "$@"; do
		curl -sf -m 2 --noproxy '*' "http://$a/version" | grep -q software_version || ok=0
		(exec 3<>"/dev/tcp/$a/445") 2>/dev/null || ok=0
	done
	[ $ok = 1 ] && break
	sleep 0.5
done
if [ $ok != 1 ]; then
	echo "box stand-in did not start, see $WORK/box.log and $WORK/smbd.log" >&2
	"$HERE/stop.sh"
	exit 1
fi
echo "box stand-in up on $* (work folder $WORK)"
