#!/usr/bin/env bash
# Build step run by the pom: unpacks the AARs that Maven resolved ($1, ':'-joined), puts their
# classes in target/classes and makes R for the app and every library with Debian's aapt, with the
# resource APK that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
mkdir -p target/aar target/classes target/generated-sources/r
res=(-S src/main/res)
pkgs=
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id name="..."/> in values.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
        res+=(-S "$dir/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ -A src/main/assets --extra-packages "${pkgs#:}" "${res[@]}"
