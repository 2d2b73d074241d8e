# AAR classes onto the class path; all resources into target/app.apk and R classes
set -e
cd target
rm -rf gen && mkdir -p gen classes
C=../node_modules/@capacitor/android/capacitor/src/main
S="-S ../src/main/res -S $C/res" P=com.getcapacitor.android
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ ! -d $d/res ] || S="$S -S $d/res"
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
grep -rl '<id name' aar | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $S -A ../src/main/assets -A $C/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen --extra-packages $P
rm gen/ir/melvivel/app/R.java
