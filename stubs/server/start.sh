#!/bin/bash
# Starts the stand-in server (stubserver.StubServer: the app's backend, LinkedIn and reverse
# geocoding) in a JVM of its own on localhost:8765 and waits until it answers; its log goes to
# target/stubserver.log. The tests use the server that runs there (StubServer.ensureStarted starts
# one in the test JVM only when none answers).
# Usage: bash stubs/server/start.sh   (stop with: pkill -f stubserver.StubServer)
cd "$(dirname "$0")/../.."
if (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null; then
	echo "stubserver: port 8765 already answers"
	exit 0
fi
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/stubserver.cp -Dmdep.includeScope=test || exit 1
mkdir -p target/stubserver && cp -r target/test-classes/stubserver target/stubserver/
nohup java -cp "target/stubserver:$(cat target/stubserver.cp)" stubserver.StubServer > target/stubserver.log 2>&1 &
for i in $(seq 1 100); do
	if (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null; then
		echo "stubserver: up on 8765 (log target/stubserver.log)"
		exit 0
	fi
	sleep 0.3
done
echo "stubserver: did not start" >&2
cat target/stubserver.log >&2
exit 1
