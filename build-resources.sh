# Makes R.java and the resource table with Debian's aapt, and puts the AARs' classes on the class path.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/r $T/classes/com/android/tools
for a in $T/aar/*.aar; do
  d=${a%.aar}; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
done
res=(); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.appcompat's string ids come from src/main/java/androidx/appcompat/R$string.java, so aapt's string class is dropped
awk '/public static final class string \{/{skip=1} !skip{print} skip&&/^    \}/{skip=0}' \
  $T/generated-sources/r/androidx/appcompat/R.java > $T/R.tmp && mv $T/R.tmp $T/generated-sources/r/androidx/appcompat/R.java
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.melsafen.jcalendar
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
P
