#!/bin/bash
# usage: REPO=/work/wt/x OUT=/tmp/x bringin.sh FILE_OR_DIR...   (paths under src/pending/java, relative to REPO)
# Compiles src/main/java + stubs/java + the given pending files; drops the candidates that have errors,
# repeats until the rest compiles, then git-mv's the compiling candidates into src/main/java.
TOOLS=$(cd "$(dirname "$0")" && pwd)
REPO=${REPO:-$(cd "$(dirname "$0")/../.." && pwd)}; OUT=${OUT:-/tmp/bringin}; mkdir -p $OUT; cd $REPO
cands=$(find "$@" -name '*.java' -o -name '*.kt' | sort -u)
for i in $(seq 1 30); do
  [ -z "$cands" ] && break
  EXTRA="$(echo $cands)" REPO=$REPO OUT=$OUT $TOOLS/check.sh > $OUT/check.out
  kf=$(grep -oP '^[^:\s]+\.kt(?=:[0-9]+:[0-9]+: error)' $OUT/kerr.txt | sort -u)
  if [ -n "$kf" ]; then bad="$kf"; else bad=$(grep -oP '^[^:\s]+\.java(?=:[0-9]+: error)' $OUT/jerr.txt | sort -u); fi
  mainbad=$(echo "$bad" | grep -v '^src/pending/' | grep .)
  if [ -n "$mainbad" ]; then echo "errors outside the candidates (fix these first):"; echo "$mainbad"; grep -h -A3 -F "$(echo "$mainbad" | head -3)" $OUT/kerr.txt $OUT/jerr.txt | head -40; exit 1; fi
  [ -z "$bad" ] && break
  echo "round $i: $(echo "$bad" | wc -l) candidates fail"
  cands=$(comm -23 <(echo "$cands") <(echo "$bad"))
done
n=0; for f in $cands; do d=src/main/java/${f#src/pending/java/}; mkdir -p $(dirname $d); git mv "$f" "$d" 2>/dev/null || mv "$f" "$d"; n=$((n+1)); echo "in: $d"; done
echo "brought in: $n"
