#!/bin/bash
# Installs (when missing) and starts on loopback the services the users and SMB plug-ins need:
# MariaDB with database eie (src/main/sql/eie.sql) and its user eie (home/systemProperties), and
# Samba serving the folder $EIE_SMB/share (default /tmp/eie-smb/share) as
# smb://guest@127.0.0.1:4450/share. Run as root.
set -e
cd "$(dirname "$0")"
smb=${EIE_SMB:-/tmp/eie-smb}

if ! command -v mariadbd >/dev/null || ! command -v smbd >/dev/null; then
	for try in 1 2 3 4 5 6; do
		apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server samba && break
		sleep 20
	done
fi

if ! mariadb-admin -uroot ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	mariadbd --user=mysql --bind-address=127.0.0.1 >/tmp/eie-mariadb.log 2>&1 &
	for i in $(seq 60); do mariadb-admin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot < src/main/sql/eie.sql
mariadb -uroot -e "create user if not exists 'eie'@'localhost' identified by 'eie'; grant all on eie.* to 'eie'@'localhost'"

if ! (exec 3<>/dev/tcp/127.0.0.1/4450) 2>/dev/null; then
	mkdir -p "$smb"/{share,lock,state,cache,pid,private,ncalrpc,binddns,log}
	cat > "$smb/smb.conf" <<CONF
[global]
server min protocol = NT1
interfaces = 127.0.0.1
bind interfaces only = yes
smb ports = 4450
map to guest = bad user
lock directory = $smb/lock
state directory = $smb/state
cache directory = $smb/cache
pid directory = $smb/pid
private dir = $smb/private
ncalrpc dir = $smb/ncalrpc
binddns dir = $smb/binddns
log file = $smb/log/smbd.log
[share]
path = $smb/share
read only = no
guest ok = yes
force user = root
CONF
	smbd -F --no-process-group -s "$smb/smb.conf" >/dev/null 2>&1 &
	for i in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/4450) 2>/dev/null && break; sleep 1; done
fi
