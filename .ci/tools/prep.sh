#!/bin/bash
# usage: REPO=/work/wt/x prep.sh  -> after a change to pom.xml or src/main/res: regenerates R, the class path,
# the unpacked AAR classes (target/libclasses) and compiled library R classes (target/rlibs) for check.sh
REPO=${REPO:-$(cd "$(dirname "$0")/../.." && pwd)}; cd $REPO || exit 1
rm -rf target/classes
[ -f ~/.m2/repository/org/jetbrains/kotlin/kotlin-reflect/2.2.21/kotlin-reflect-2.2.21.jar ] || mvn -B -q dependency:get -Dartifact=org.jetbrains.kotlin:kotlin-reflect:2.2.21 > /dev/null
mvn -o -B -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt > target/prep.log 2>&1 || { mvn -B -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt > target/prep.log 2>&1 || { tail -30 target/prep.log; exit 1; }; }
rm -rf target/libclasses target/rlibs; cp -r target/classes target/libclasses; mkdir -p target/rlibs
find target/generated-sources/r-libs -name R.java > target/rlibs.txt
javac -nowarn -d target/rlibs @target/rlibs.txt > /dev/null 2>&1
echo "prepared $REPO"
