#!/usr/bin/env bash
# usage: prune.sh <startlist> <resultlist> [outdir] — drop files with errors until the rest compiles; classes in outdir
out=${3:-/tmp/prune_out_$$}
w=$(mktemp -d)
cp "$1" $w/cur.txt
for i in $(seq 1 60); do
  for t in 1 2 3 4 5 6; do
    /work/tools/jc.sh $w/cur.txt "$out" > $w/log
    grep -qE "error: file not found|Usage: javac" $w/log || break
    sleep 10
  done
  bad=$(grep -E "^(src|stubs)/.*\.java:[0-9]+: error:" $w/log | cut -d: -f1 | sort -u)
  n=$(echo -n "$bad" | grep -c . )
  echo "iter $i: $(wc -l < $w/cur.txt) files, $n bad"
  [ "$n" = 0 ] && break
  grep -vxF -f <(echo "$bad") $w/cur.txt > $w/next.txt; mv $w/next.txt $w/cur.txt
done
cp $w/cur.txt "$2"; cp $w/log "$2.log"
