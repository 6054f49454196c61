#!/usr/bin/env bash
# Run by the build (pom.xml) after it has copied the library AARs into target/aar: puts each AAR's
# classes on the class path (androidx.test's, which Robolectric brings, on the test class path
# only), and has Debian's aapt make R and the compiled resources for Robolectric from the app's
# res/ and the res/ folders of the libraries.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
  case $aar in aar/androidx.test.*) out=test-classes ;; *) out=classes ;; esac
  mkdir -p $out && (cd $out && jar xf "../$dir/classes.jar")
  if [ $out = classes ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
