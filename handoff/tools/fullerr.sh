#!/usr/bin/env bash
# usage: fullerr.sh [outlog] — compile the WHOLE tree (src/main/java + stubs/main/java, minus the androidx copies that
# stay out) with javac forced through attribution (-XDshould-stop.ifError=FLOW), so every file's real errors show.
# Prints error counts per file; full log in outlog (default /tmp/fullerr_$$.log). Takes 1-2 minutes.
log=${1:-/tmp/fullerr_$$.log}
cd /work/main
CP=target/classes:$(cat /work/tools/testcp.txt)
find src/main/java stubs/main/java -name "*.java" | sort | grep -vxF -f <(cut -f1 /work/tools/reasons.txt) > $log.files
out=$(mktemp -d)
javac -nowarn -XDshould-stop.ifError=FLOW -XDshould-stop.ifNoError=FLOW -Xmaxerrs 100000 -encoding UTF-8 --release 17 \
  -proc:full -processorpath /root/.m2/repository/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar -cp "$CP" -d $out \
  target/generated-sources/r/com/lanmebex/nexususb/importer/R.java @$log.files > $log 2>&1
rm -rf $out
echo "total errors: $(grep -c 'error:' $log) in $(grep 'error:' $log | cut -d: -f1 | sort -u | wc -l) files (log: $log)"
grep "error:" $log | cut -d: -f1 | sort | uniq -c | sort -rn
