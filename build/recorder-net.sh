#!/usr/bin/env bash
# Runs a command in a network of the run's own, for the tests and the start command that talk to the simulated
# cloud recorders (stubs/recorder/SimRecorder.java): two network namespaces joined by a veth pair on 10.213.13.0/24.
# The command runs in the app's namespace, whose only interface with a broadcast address is veth-app (10.213.13.1),
# so the app's recorder search reaches nothing else; RECORDER_NETNS names the recorders' namespace (veth-rec,
# 10.213.13.11 to .13), where the JVM under test starts the simulated recorders. Both namespaces are removed after,
# also on failure. The command has no other network: resolve Maven's dependencies first (bash .ci/run, or
# mvn -B test) and run Maven offline.   Usage: bash build/recorder-net.sh mvn -o -B test -Dtest=CloudRecorderTest
set -euo pipefail
command -v ip >/dev/null || { apt-get update; apt-get install -y iproute2; }
app=smacame-app-$$ rec=smacame-rec-$$
cleanup() {
  for pid in $(ip netns pids $app 2>/dev/null) $(ip netns pids $rec 2>/dev/null); do kill $pid 2>/dev/null || true; done
  ip netns del $app 2>/dev/null || true
  ip netns del $rec 2>/dev/null || true
}
trap cleanup EXIT
trap 'exit 130' INT TERM
ip netns add $app
ip netns add $rec
ip -n $app link add veth-app type veth peer name veth-rec netns $rec
ip -n $app addr add 10.213.13.1/24 brd + dev veth-app
for host in 11 12 13; do ip -n $rec addr add 10.213.13.$host/24 brd + dev veth-rec; done
for ns in $app $rec; do ip -n $ns link set lo up; done
ip -n $app link set veth-app up
ip -n $rec link set veth-rec up
RECORDER_NETNS=$rec ip netns exec $app "$@"
