#!/usr/bin/env bash
# usage: jt.sh <mainlist> <outdir> <TestClass> [TestClass...]
#   compiles the listed main sources into <outdir>/main, all test files under src/test/java that are
#   listed in <outdir>.tests (or all of src/test/java if that file is absent) into <outdir>/test,
#   then runs the named JUnit classes (Robolectric works).
list=$(realpath "$1"); out=$(realpath -m "$2"); shift 2
cd /work/main
/work/tools/jc.sh "$list" "$out/main" | grep -A3 "error:" | head -60
CP=$out/main:target/classes:target/test-classes:src/test/resources:$(cat /work/tools/testcp.txt)
mkdir -p "$out/test"
if [ -f "$out.tests" ]; then cp "$out.tests" "$out/tests.txt"; else find src/test/java stubs/test/java -name "*.java" 2>/dev/null > "$out/tests.txt"; fi
javac -nowarn -encoding UTF-8 --release 17 -proc:full -processorpath /root/.m2/repository/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar -cp "$CP" -d "$out/test" @"$out/tests.txt" 2>&1 | grep -A3 -E "error:" | head -50
java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local=/root/.m2/repository -cp "$out/test:$CP" org.junit.runner.JUnitCore "$@"
