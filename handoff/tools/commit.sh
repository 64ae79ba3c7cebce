#!/usr/bin/env bash
# usage: commit.sh "message" — stage main sources (all; pom excludes the ones outside the good set), res, manifest,
# build files, and the test files that compile (tests_good.txt); commit.
cd /work/main
rm -f javac.*.args
/work/tools/excl.py /tmp/integ/good.txt /tmp/integ/all.log
git add -A src/main/java src/main/res src/main/AndroidManifest.xml pom.xml README.md build .ci .gitignore src/test/resources 2>/dev/null
[ -d stubs/main ] && git add -A stubs/main
git ls-files src/test/java stubs/test/java | while read -r f; do grep -qxF "$f" /tmp/integ/tests_good.txt || git rm -q --cached "$f"; done
[ -s /tmp/integ/tests_good.txt ] && xargs git add < /tmp/integ/tests_good.txt
git commit -qm "$1" && git log --oneline | head -1
