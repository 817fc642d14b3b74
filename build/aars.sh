#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that copy-dependencies left in target/aars,
# expands their classes into target/classes (androidx.test's into target/test-classes), and runs
# Debian's aapt on our res with the res of the libraries whose code reads its own R.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/$(basename "$a" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  case $n in androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  case $n in
    com.android.support.*|com.aurelhubert.*|com.github.bumptech.glide.glide|com.wealthfront.*|com.google.android.gms.play-services-basement)
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)") ;;
  esac
done
# Kotlin 1.7 can't read the newer module metadata of androidx.test's classes; the tests don't need it.
rm -f "$t"/test-classes/META-INF/*.kotlin_module
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
