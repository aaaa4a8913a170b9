#!/usr/bin/env bash
# Build-time AAR + resource step (called by maven-antrun-plugin in generate-sources):
#   every target/aar/{main,test}/X.aar (copied there by dependency:copy-dependencies) is
#   unzipped to target/aar/{main,test}/X/, its classes.jar (+ libs/*.jar) extracted into
#   target/classes (main) or target/test-classes (test-only AARs); then
#   aapt (Android 10, Debian) links the app res + the res/ of every main AAR into
#   target/resources.ap_, writes R.java for the app and every library package, and
#   writes Robolectric's com/android/tools/test_config.properties.
#   Before that, target/app-src is made: a link to every file of src/main/java but those that
#   tools/not-in-build.txt names (one list, shrinking as each area comes into the build).
# usage: android-res.sh PROJECT_DIR BUILD_DIR
set -euo pipefail
root=$1 build=$2
manifest=$root/src/main/AndroidManifest.xml app_res=$root/src/main/res
gen=$build/generated-sources/aapt
filtered=$build/aar-res
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

command -v unzip >/dev/null || { echo "unzip missing: apt-get install unzip" >&2; exit 1; }

for scope in main test; do
  case $scope in main) classes=$build/classes ;; test) classes=$build/test-classes ;; esac
  mkdir -p "$classes"
  for aar in "$build"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
done

rm -rf "$gen" "$filtered"
mkdir -p "$gen" "$filtered" "$build/generated-sources/empty" "$build/assets"

res_args=(-S "$app_res")
packages=()
for aar in "$build"/aar/main/*/; do
  name=$(basename "$aar")
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$aar/res" ] || continue
  # aapt 0.2 knows the framework of API 29 only: drop attributes newer than that
  # (androidx.core declares <attr name="android:lStar"/>, API 31) and v31+ qualifiers.
  cp -r "$aar/res" "$filtered/$name"
  { grep -rlE 'android:lStar' "$filtered/$name" || true; } | xargs -r sed -i -E '/android:lStar/d'
  # aapt2-only shorthand <id name="x"/> -> aapt1's <item type="id" name="x"/>
  { grep -rl '<id ' "$filtered/$name" || true; } | xargs -r sed -i -E 's#<id (name="[^"]*")\s*/>#<item type="id" \1/>#g'
  find "$filtered/$name" -maxdepth 1 -type d -regex '.*-v3[1-9].*' -exec rm -rf {} +
  res_args+=(-S "$filtered/$name")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'cn.obnetix.merchant' | paste -sd:)

aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -A "$build/assets" \
  -J "$gen" -F "$build/resources.ap_"

# the project's own R.java (the same ids, through public.xml) is compiled as it is
rm "$gen/cn/obnetix/merchant/R.java"

app_src=$build/app-src
rm -rf "$app_src"; mkdir -p "$app_src"
(cd "$root/src/main/java" && find . -type f | sed 's#^\./##') | while read -r f; do
  rel=${f#cn/obnetix/merchant/}
  skip=0
  while read -r pat; do
    case $pat in ''|'#'*) continue ;; esac
    # shellcheck disable=SC2254
    case $rel in $pat) skip=1; break ;; esac
  done < "$root/tools/not-in-build.txt"
  [ $skip = 1 ] && continue
  mkdir -p "$app_src/$(dirname "$f")"
  ln -s "$root/src/main/java/$f" "$app_src/$f"
done

props=$build/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$props")"
cat > "$props" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$build/resources.ap_
android_merged_assets=$build/assets
android_custom_package=cn.obnetix.merchant
EOF
echo "android-res: $(ls "$gen"/*/ -d | wc -l) top-level R package roots, ${#packages[@]} library packages -> $build/resources.ap_"
