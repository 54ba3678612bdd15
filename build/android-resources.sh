#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths, makes R and
# resources.ap_ with Debian's aapt, and tells Robolectric where the manifest and resources are.
# Run by the pom in generate-sources; $1 is the framework-res.apk that aapt links against.
set -euo pipefail
framework_res=$1
target=target
res_args=(-S src/main/res)
packages=()

unpack() { # $1: main or test, $2: the class folder
	for aar in "$target/aars/$1"/*.aar; do
		[ -e "$aar" ] || continue
		dir="$target/aar/$1/$(basename "$aar" .aar)"
		rm -rf "$dir" && mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
		done
		if [ "$1" = main ]; then
			[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
			if [ -s "$dir/R.txt" ]; then
				packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
			fi
		fi
	done
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack main "$target/classes"
unpack test "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
	"${res_args[@]}" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.nordeto.radionova
PROPERTIES
