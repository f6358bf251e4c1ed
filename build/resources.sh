#!/usr/bin/env bash
# Android build step, run by Maven (generate-sources) with the target folder as $1:
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the classpath,
# and runs aapt over the app's and the AARs' resources. aapt writes R.java for the app and for
# each AAR package, and resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
target="$1"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
	dir="$target/aar/$(basename "$aar" .aar)"
	mkdir -p "$dir"
	(cd "$dir" && jar xf "$aar")
	if [ -f "$dir/classes.jar" ]; then
		(cd "$target/classes" && jar xf "$dir/classes.jar")
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		# aapt 1 does not read the <id name="..."/> shorthand that some AARs use
		find "$dir/res" -path '*values*' -name '*.xml' \
			-exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-I "$framework" --extra-packages "$extra" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
