#!/usr/bin/env bash
# usage: res.sh — after changing src/main/res or the manifest: relink R + target/resources.ap_ with aapt and
# recompile the libraries' R classes into target/classes (their ids follow the app's). Serialized with a lock.
cd /work/main
exec 9>/tmp/res.lock; flock 9
bash build/aar.sh /root/.m2/repository > /tmp/res_aar.log 2>&1 || { tail -20 /tmp/res_aar.log; exit 1; }
grep -iE "error" /tmp/res_aar.log | grep -v "ResourceType W" | head -20
find target/generated-sources/r -name R.java | grep -v "com/lanmebex/nexususb/importer/R.java" > /tmp/res_libr.txt
javac -nowarn -d target/classes @/tmp/res_libr.txt 2>&1 | tail -3
echo "res.sh done"
