#!/bin/bash
# Maven leaves AARs off the class path: this unpacks each one (its classes into target/classes, or
# target/test-classes for the tests' own), then makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes/com/android/tools gen
res=() pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  out=classes; [[ $aar == *monitor* ]] && out=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  pkgs=$pkgs:$pkg
  # AndroidX res/ repeats the support library's attributes, which aapt refuses
  [[ -d $dir/res && $pkg != androidx.* ]] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J gen -F resources.ap_
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
