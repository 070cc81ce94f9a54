#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts each AAR's classes on the class path,
# links the app's and the AARs' resources with aapt into R.java and a resource apk, and
# tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resdirs=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  for jar in "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name=".."/>, formats on android: attributes in a styleable,
    # nor android:lStar, which the framework apk predates.
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#'
    resdirs+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# The manifest merger's part Robolectric needs: the AARs' activities (the Facebook SDK's sign-in
# ones) join the app's <application>, their placeholders filled and tools: attributes dropped.
manifest=$target/AndroidManifest.xml
python3 - "$base/src/main/AndroidManifest.xml" "$manifest" "$unpacked"/*/AndroidManifest.xml <<'PY'
import re, sys
app = open(sys.argv[1]).read()
package = re.search(r'package="([^"]*)"', app).group(1)
activities = ''.join(a for f in sys.argv[3:]
                     for a in re.findall(r'\n\s*<activity\b(?:[^>]*/>|[^>]*>.*?</activity>)', open(f).read(), re.S))
activities = activities.replace('${applicationId}', package)
activities = re.sub(r'\s+tools:\w+="[^"]*"', '', activities)
open(sys.argv[2], 'w').write(app.replace('\n    </application>', activities + '\n    </application>'))
PY
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$manifest" "${resdirs[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$manifest
android_custom_package=com.solritec.golivecast
PROPS
# The native audio engine (src/main/cpp), built against this JDK's JNI headers.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libgolivecast-aaudio.so" \
  "$base"/src/main/cpp/*.c -lpthread -lm
bash "$base/tools/standin-cert.sh" "$target"
