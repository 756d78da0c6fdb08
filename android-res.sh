#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes in target/classes, links their resources with the manifest through
# Debian's aapt into R.java and a resource apk, and tells Robolectric where both are.
set -e
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar-x
mkdir -p target/aar-x target/classes target/generated-sources/r target/test-classes/com/android/tools
res=; pkgs=com.ralbenor.mordoors
for aar in target/aar/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt wants ids declared as items
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res="$res -S $dir/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw $res \
    -J target/generated-sources/r --extra-packages "$pkgs" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.ralbenor.mordoors
END
