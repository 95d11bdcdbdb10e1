#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources) with the build folder as its argument: it
# unpacks the AARs that the dependency plugin copied, links the app's resources with theirs into the
# resource apk that Robolectric reads, and writes the libraries' R classes.
set -euo pipefail
target=$1
rm -rf "$target/aar/unpacked" "$target/aar/test-classes" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar/unpacked" "$target/aar/test-classes" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 reads no <id name="..."/> shorthand in values files.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
        # androidx.fragment's R is the app's own copy in src/main/java.
        [ "$package" = androidx.fragment ] || packages+=("$package")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    unzip -q -p "$aar" classes.jar > "$target/aar/classes.jar"
    unzip -q -o "$target/aar/classes.jar" -d "$target/aar/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -F "$target/resources.ap_" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's R is src/main/java/com/misalia/y2mate/R.java; res/values/public.xml keeps its ids.
rm "$target/generated-sources/r/com/misalia/y2mate/R.java"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.misalia.y2mate\n' \
    "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$config/test_config.properties"
