#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes) and makes R
# and target/resources.ap_ from src/main/res and every AAR's res with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar-x target/r
mkdir -p target/classes target/r
res=()
packages=()
for aar in target/aar/*.aar; do
	dir=target/aar-x/$(basename "$aar" .aar)
	mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -qo "$dir/classes.jar" -d target/classes
	fi
	if [ -d "$dir/res" ]; then
		# aapt v1 takes no <id name="…"/> tag in values.
		find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
		res+=(-S "$dir/res")
		packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_
