#!/bin/sh
# Run by Maven in generate-sources: puts the classes of the aars that Maven fetched into
# target/classes, compiles the app's and the aars' resources with Debian's aapt, compiles the R
# classes, and writes the config that tells Robolectric where the manifest and resources are.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=""
packages=""
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes -x META-INF/MANIFEST.MF; fi
    done
    if [ -d "$d/res" ]; then
        # aapt's parser reads <item type="id"/> but not the newer <id/> form.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $d/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name '*.java')
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.pentareader
EOF
