#!/usr/bin/env bash
# Android part of the Maven build (there is no Gradle plug-in here): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, links
# their resources with the app's through Debian's aapt and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
    n=$(basename "$a" .aar) d="$t/aar/$n"
    unzip -q -o "$a" -d "$d"
    # Test-only AARs (androidx.test) go with the tests' classes.
    out="$t/classes"; [[ $n == androidx.test.* ]] && out="$t/test-classes"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not know <id name=.../> in values.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$fw" -F "$t/app.ap_" -m -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java (src/main) keeps its ids; public.xml gives the same ones.
rm -f "$t/generated-sources/r/ua/pelvotec/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=ua.pelvotec.app
PROPS
