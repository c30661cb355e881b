-- Stand-in for the app's XMPP chat server: Debian's Prosody, started by stubs/prosody/start.sh.
-- Only the loopback interface, no TLS, no server-to-server; accounts are made by in-band
-- registration (the backend stand-in registers each user with password = jabber id). Messages to
-- a user who is offline are kept until that user's client connects (mod_offline).
-- start.sh sets PROSODY_RUN to a temp folder for the data, the pid file and the log.

local run = ENV_PROSODY_RUN or "/tmp/prosimity-prosody"

admins = { }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
run_as_root = true
data_path = run .. "/data"
pidfile = run .. "/prosody.pid"
log = { info = run .. "/prosody.log" }
certificates = run .. "/certs"

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"presence";
	"message";
	"offline";
	"register";
	"ping";
	"posix";
}
modules_disabled = { "tls"; "s2s"; "dialback" }

VirtualHost "localhost"
