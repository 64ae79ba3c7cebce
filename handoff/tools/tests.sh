#!/usr/bin/env bash
# After integrate.sh: prune test sources against the good set (classes in /tmp/prune_out), run them.
# Writes /tmp/integ/tests_good.txt (compiling test files) and prints JUnit results.
cd /work/main
MAIN=/tmp/integ/main
CP=$MAIN:target/classes:target/test-classes:src/main/res:$(cat /work/tools/testcp.txt)
find src/test/java stubs/test/java -name '*.java' 2>/dev/null | sort > /tmp/integ/tests_cur.txt
for i in $(seq 1 20); do
  rm -rf /tmp/integ/tout; mkdir -p /tmp/integ/tout
  [ -s /tmp/integ/tests_cur.txt ] || break
  javac -nowarn -encoding UTF-8 --release 17 -proc:full -processorpath /root/.m2/repository/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar -Xmaxerrs 10000 -cp "$CP" -d /tmp/integ/tout @/tmp/integ/tests_cur.txt > /tmp/integ/tests.log 2>&1
  bad=$(grep -E "^(src|stubs)/.*\.java:[0-9]+: error:" /tmp/integ/tests.log | cut -d: -f1 | sort -u)
  [ -z "$bad" ] && break
  echo "test files not compiling:"; echo "$bad"
  grep -vxF -f <(echo "$bad") /tmp/integ/tests_cur.txt > /tmp/integ/tn.txt; mv /tmp/integ/tn.txt /tmp/integ/tests_cur.txt
done
cp /tmp/integ/tests_cur.txt /tmp/integ/tests_good.txt
cp -r src/test/resources/. /tmp/integ/tout/ 2>/dev/null
classes=${CLASSES:-}; [ -n "$classes" ] || classes=$(grep -E "Test\.java$" /tmp/integ/tests_good.txt | sed -E 's#^(src/test/java|stubs/test/java)/##; s#\.java$##; s#/#.#g')
echo "running: $classes"
[ -n "$classes" ] && java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local=/root/.m2/repository -cp "/tmp/integ/tout:$CP" org.junit.runner.JUnitCore $classes 2>&1 | grep -vE "^\s+at " | tail -40
