#!/bin/bash
# Starts the chat server stand-in: Debian's Prosody with stubs/prosody/prosody.cfg.lua, keeping its
# data, pid file and log in a temp folder, and waits until port 5222 answers.
# Usage: bash stubs/prosody/start.sh   (the folder is printed; stop with: kill $(cat <folder>/prosody.pid))
cd "$(dirname "$0")"
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
	echo "prosody: port 5222 already answers"
	exit 0
fi
export PROSODY_RUN=$(mktemp -d /tmp/prosimity-prosody.XXXX)
mkdir -p "$PROSODY_RUN/data" "$PROSODY_RUN/certs"
nohup prosody --config "$PWD/prosody.cfg.lua" > "$PROSODY_RUN/stdout.log" 2>&1 &
for i in $(seq 1 50); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "prosody: up on 5222 (run folder $PROSODY_RUN)"
		exit 0
	fi
	sleep 0.2
done
echo "prosody: did not start; see $PROSODY_RUN" >&2
cat "$PROSODY_RUN/stdout.log" "$PROSODY_RUN/prosody.log" >&2 2>/dev/null
exit 1
