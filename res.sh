#!/bin/sh
# Does the Android part of the build that Gradle would: puts each AAR's classes on the class path
# (target/classes), links the app's and the AARs' resources with aapt into target/app.apk, writes
# the libraries' R classes, and points Robolectric at the apk.
set -e
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes/com/android/tools $t/generated-sources/r
res="-S src/main/res" packages=""
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    [ -f $jar ] && unzip -qo $jar -d $t/classes
  done
  if [ -d $d/res ]; then
    # aapt 1 does not know the <id name="x"/> form.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res \
  --extra-packages ${packages#:} -F $t/app.apk -J $t/generated-sources/r
# The app's own R.java is committed.
rm $t/generated-sources/r/kr/co/dravivan/R.java
echo "android_resource_apk=$PWD/$t/app.apk" > $t/classes/com/android/tools/test_config.properties
