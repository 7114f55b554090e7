#!/usr/bin/env bash
# One command from a clean clone: ./build.sh            (= mvn test: compiles, runs the Robolectric tests)
#                                 ./build.sh <mvn args>  (e.g. ./build.sh -q compile)
# It installs Debian's aapt when missing, turns every Android library (AAR) of the
# project into a plain jar in the local Maven repository, and compiles the resources.
set -euo pipefail
cd "$(dirname "$0")"
M2=${M2_REPO:-$HOME/.m2/repository}; mvn() { command mvn ${M2_REPO:+-Dmaven.repo.local=$M2_REPO} "$@"; }
FW=/usr/share/android-framework-res/framework-res.apk
need=; command -v aapt >/dev/null || need+=" aapt"; [ -f $FW ] || need+=" android-framework-res"; command -v unzip >/dev/null || need+=" unzip"
[ -z "$need" ] || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null; }

# 1. A Maven build extension made only of XML: type "aar" resolves to the .jar file and goes on the class path.
ext=$M2/local/build/aar-as-jar/1
if [ ! -f $ext/aar-as-jar-1.jar ]; then
  t=$(mktemp -d); mkdir -p $t/META-INF/plexus $ext
  cat > $t/META-INF/plexus/components.xml <<'XML'
<component-set><components><component>
  <role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
  <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
  <configuration><type>aar</type><extension>jar</extension><language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
XML
  jar cfM $ext/aar-as-jar-1.jar -C $t META-INF
  printf '<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId><artifactId>aar-as-jar</artifactId><version>1</version></project>\n' > $ext/aar-as-jar-1.pom
  rm -rf $t
fi

# 2. The dependency graph (POMs only), then every node whose POM says <packaging>aar</packaging>.
A=target/aar; rm -rf $A; mkdir -p $A/res
mvn -q dependency:tree -DoutputFile=$A/tree.txt
aars=$(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[A-Za-z0-9_.-]+:[a-z]+' $A/tree.txt | awk -F: '{print $1":"$2":"$4}' | sort -u |
  while IFS=: read g a v; do if grep -qs '<packaging>aar</packaging>' $M2/${g//.//}/$a/$v/$a-$v.pom; then echo $g:$a:$v; fi; done)

# 3. Download those .aar files (a throwaway POM without the extension), then put classes.jar beside each as <a>-<v>.jar.
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  for c in $aars; do IFS=: read g a v <<<"$c"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; echo '</dependencies></project>'; } > $A/pom.xml
mvn -q -f $A/pom.xml dependency:resolve >/dev/null
pkgs=; S=
for c in $aars; do IFS=: read g a v <<<"$c"; d=$M2/${g//.//}/$a/$v; f=$d/$a-$v.aar
  if [ ! -f $d/$a-$v.jar.from-aar ]; then
    t=$(mktemp -d); unzip -q -o $f 'classes.jar' 'libs/*.jar' -d $t 2>/dev/null || true
    mkdir $t/c; for j in $t/classes.jar $t/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $t/c -x 'META-INF/MANIFEST.MF' 2>/dev/null; done
    jar cfM $d/$a-$v.jar -C $t/c . ; touch $d/$a-$v.jar.from-aar; rm -rf $t
  fi
  if unzip -l $f 'res/*' >/dev/null 2>&1; then
    r=$A/res/$g.$a; unzip -q -o $f 'res/*' AndroidManifest.xml -d $r
    S+=" -S $r/res"; pkgs+=" $(grep -o 'package="[^"]*"' $r/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done

# aapt (v1) predates the <id name=".."/> shorthand of AAPT2, and Debian's framework-res is API 29:
# drop library references to newer android: attributes (only android:lStar of androidx.core here).
find $A/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
aapt dump resources $FW | grep -oE 'android:attr/[A-Za-z0-9_]+' | cut -d/ -f2 | sort -u > $A/fw-attrs.txt
for x in $(grep -rhoE 'name="android:[A-Za-z0-9_]+"' $A/res | cut -d: -f2 | tr -d '"' | sort -u | comm -23 - $A/fw-attrs.txt); do
  echo "aapt: dropping android:$x (not in $FW)" >&2; grep -rlE "name=\"android:$x\"" $A/res | xargs sed -i "/name=\"android:$x\"/d"
done

# 4. Resources: app res first (it wins), library res as overlays; R.java for the app package and each library package.
# The app's R.java is hand-written and committed: every resource that res/ defines is pinned to R.java's id by a
# public.xml made here from R.java (aapt v1 honours it), then aapt's copy of the app's R is checked and dropped.
app=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | cut -d'"' -f2); RJ=src/main/java/${app//.//}/R.java
ids() { awk '/class [a-z_]+ *\{/{t=$0; sub(/.*class /,"",t); sub(/ .*/,"",t)} match($0,/[A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/){s=substr($0,RSTART,RLENGTH); gsub(/ /,"",s); split(s,kv,"="); v=kv[2]; if (v !~ /^0x/) v=sprintf("0x%08x",v); print t"."kv[1]"="tolower(v)}' "$1" | sort; }
R=target/app-res; rm -rf $R; cp -r src/main/res $R
defined=$( { grep -rhoE '<(string|color|string-array|dimen|bool|integer) name="[^"]+"' $R/values* | sed -E 's/<(string-array|[a-z]+) name="([^"]+)"/\1.\2/; s/^string-array/array/';
  find $R -mindepth 2 -type f ! -path '*/values*' | sed -E 's#.*/([a-z]+)(-[^/]*)?/([^./]+)\..*#\1.\3#'; } | sort -u)
{ echo '<resources>'; ids $RJ | while IFS== read n v; do grep -qx "$n" <<<"$defined" && echo "<public type=\"${n%%.*}\" name=\"${n#*.}\" id=\"$v\"/>"; done; echo '</resources>'; } > $R/values/public.xml
# The manifest's attributes newer than API 29 (android:dataExtractionRules) stay for Robolectric, which reads the file.
M=target/AndroidManifest.xml; cp src/main/AndroidManifest.xml $M
for x in $(grep -oE 'android:[A-Za-z]+=' $M | cut -d: -f2 | tr -d = | sort -u | comm -23 - $A/fw-attrs.txt); do sed -i "/android:$x=/d" $M; done
G=target/generated-sources/r; rm -rf $G; mkdir -p $G
aapt package -f -m --auto-add-overlay --non-constant-id -M $M -I $FW -A src/main/assets \
  -S $R $S --extra-packages $(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd:) -J $G -F target/resources.ap_ > $A/aapt.log 2>&1 || { cat $A/aapt.log; exit 1; }
gen=$G/${app//.//}/R.java
bad=$(comm -13 <(ids $RJ) <(ids $gen | grep -xf <(sed 's/$/=.*/' <<<"$defined")))
[ -z "$bad" ] || { echo "$RJ disagrees with aapt (see $gen) on:" $bad >&2; exit 1; }
rm $gen

[ $# -gt 0 ] || set -- test
mvn "$@"
