#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes R and the
# resource APK with Debian's aapt, and the AIDL interfaces with Debian's aidl.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-sources/aidl"
for aar in "$T"/aar/*.aar; do
    [ -e "$aar" ] || continue
    case "$(basename "$aar")" in
        androidx.test.*) out="$T/test-classes" ;;
        *) out="$T/classes" ;;
    esac
    unzip -qo "$aar" classes.jar -d "$T/aar/tmp" 2>/dev/null || continue
    unzip -qo "$T/aar/tmp/classes.jar" -d "$out"
    rm -f "$T/aar/tmp/classes.jar"
done
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
find src/main/aidl -name '*.aidl' -path '*/lanrilor/*' | while read -r f; do
    aidl -Isrc/main/aidl -o"$T/generated-sources/aidl" "$f"
done
