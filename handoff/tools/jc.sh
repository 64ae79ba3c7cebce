#!/usr/bin/env bash
# usage: jc.sh <listfile> <outdir>  — compile the listed main sources (plus R) into outdir; prints javac output
cd /work/main
CP=target/classes:$(cat /work/tools/testcp.txt)
rm -rf "$2"; mkdir -p "$2"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:full -processorpath /root/.m2/repository/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar -cp "$CP" -d "$2" target/generated-sources/r/com/lanmebex/nexususb/importer/R.java @"$1" 2>&1
