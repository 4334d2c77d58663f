#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that build-classpath listed: their
# classes go to target/classes (test-only AARs to target/test-classes), their resources go with
# the app's to Debian's aapt, which writes R and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
list() { tr ':' '\n' < "$1" | grep . | sort -u || true; }
main_aars=$(list "$T/aars-main.txt")
test_aars=$(comm -13 <(echo "$main_aars") <(list "$T/aars-test.txt"))

rm -rf "$T/aars"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r" \
         "$T/generated-test-resources/com/android/tools"
res=(-S src/main/res)
packages=()
i=0
unpack() { # aar, classes folder
    local dir="$T/aars/$i-$(basename "$1" .aar)"
    i=$((i + 1))
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    return 0
}
for aar in $main_aars; do unpack "$aar" "$T/classes"; done
for aar in $test_aars; do unpack "$aar" "$T/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A src/main/assets \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=ae.mivotro.SurahYasinMp3
PROPS
