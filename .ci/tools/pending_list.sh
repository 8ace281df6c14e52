#!/bin/bash
# prints the files still waiting in src/pending/java, grouped by folder
cd ${REPO:-/work/main}/src/pending/java && find . -type f | sed 's|^\./||' | xargs -n1 dirname | sort | uniq -c | awk '{printf "%s (%d) ", $2, $1}'; echo
