#!/usr/bin/env bash
# Resource step (run by Maven in generate-sources): links src/main/res with every unpacked AAR's
# res through Debian's aapt into target/resources.ap_, writes the libraries' R classes, and puts
# the AARs' classes into target/classes so that javac and the tests see them.
set -eu
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"
rm -rf "$target/aars"; mkdir -p "$target/aars"
for file in "$target"/aar-files/*.aar; do
    unzip -qo "$file" -d "$target/aars/$(basename "$file" .aar)"
done
res_args=()
packages=()
for aar in "$target"/aars/*/; do
    aar=${aar%/}
    for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    # aapt v1 rejects <id name="x"/> and core-splashscreen's API 31 attributes.
    rm -rf "$aar/res/values-v31"
    if [ -d "$aar/res" ]; then
        grep -rl '<id name=' "$aar/res" 2>/dev/null | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
        res_args+=(-S "$aar/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # Packages whose R class the first commit holds keep it.
    if [ -n "$pkg" ] && [ "$pkg" != androidx.appcompat ] && [ ! -f "src/main/java/${pkg//.//}/R.java" ]; then
        packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    -J "$target/generated-sources/r" --custom-package androidx.appcompat --extra-packages "$extra"
