#!/usr/bin/env bash
# Starts Apache httpd with mod_dav_svn on loopback, serving a sample repository with three commits
# under example/out/svn for the svn-version target. "svn-server.sh stop" stops it.
set -e
OUT="$(cd "$(dirname "$0")" && pwd)/out/svn"
PORT="${SVN_PORT:-18090}"
PIDFILE="$OUT/httpd.pid"
running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

if [ "$1" = stop ]; then
    running && kill "$(cat "$PIDFILE")"
    exit 0
fi
if ! command -v apache2 svnadmin svn htpasswd >/dev/null || [ ! -f /usr/lib/apache2/modules/mod_dav_svn.so ]; then
    apt-get update -q && apt-get install -y -q apache2 libapache2-mod-svn subversion apache2-utils
fi
if running; then
    echo "Subversion server already running on 127.0.0.1:$PORT"
    exit 0
fi
mkdir -p "$OUT"
if [ ! -d "$OUT/repo" ]; then
    svnadmin create "$OUT/repo"
    for dir in trunk branches tags; do
        svn mkdir -q "file://$OUT/repo/$dir" -m "Add $dir"
    done
fi
htpasswd -bc "$OUT/htpasswd" builder secret 2>/dev/null
MODULES=/usr/lib/apache2/modules
cat > "$OUT/httpd.conf" <<CONF
ServerRoot /etc/apache2
ServerName localhost
DefaultRuntimeDir $OUT
PidFile $PIDFILE
ErrorLog $OUT/error.log
Listen 127.0.0.1:$PORT
LoadModule mpm_event_module $MODULES/mod_mpm_event.so
LoadModule authn_core_module $MODULES/mod_authn_core.so
LoadModule authn_file_module $MODULES/mod_authn_file.so
LoadModule authz_core_module $MODULES/mod_authz_core.so
LoadModule authz_user_module $MODULES/mod_authz_user.so
LoadModule auth_basic_module $MODULES/mod_auth_basic.so
LoadModule dav_module $MODULES/mod_dav.so
LoadModule dav_svn_module $MODULES/mod_dav_svn.so
<Location /svn/example>
    DAV svn
    SVNPath $OUT/repo
    AuthType Basic
    AuthName "Example repository"
    AuthUserFile $OUT/htpasswd
    Require valid-user
</Location>
CONF
apache2 -f "$OUT/httpd.conf" -k start
for i in 1 2 3 4 5 6 7 8 9 10; do
    running && break
    sleep 1
done
running
echo "Subversion server running on http://127.0.0.1:$PORT/svn/example"
