#!/usr/bin/env bash
# Integrate: whole tree (minus the androidx copies) -> prune -> good set; excludes + README.
set -u
cd /work/main
mkdir -p /tmp/integ
find src/main/java stubs/main/java -name "*.java" | sort | grep -vxF -f <(cut -f1 /work/tools/reasons.txt) > /tmp/integ/union.txt
/work/tools/prune.sh /tmp/integ/union.txt /tmp/integ/good.txt /tmp/integ/main | tail -2
/work/tools/fullerr.sh /tmp/integ/all.log | head -1
/work/tools/excl.py /tmp/integ/good.txt /tmp/integ/all.log
