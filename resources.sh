#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied into target/libs (their classes join the app's,
# or the tests' for Robolectric's own), packages the manifest, res/ and assets/ of the app and of
# the libraries with Debian's aapt, and writes the R classes of every library package.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for library in "$target"/libs/*/*; do
	classes=$target/classes
	[[ $library == */test/* ]] && classes=$target/test-classes
	if [[ $library == *.jar ]]; then
		(cd "$classes" && jar xf "$library")
		continue
	fi
	aar=$target/aar/$(basename "$library" .aar)
	mkdir -p "$aar" && (cd "$aar" && jar xf "$library")
	for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
		[[ -f $jar ]] && (cd "$classes" && jar xf "$jar")
	done
	packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
	[[ -d $aar/res ]] || continue
	# Folders for API 30 and up name attributes that the API 29 framework-res lacks; aapt 1 knows
	# neither the <id name="…"/> shorthand nor android:lStar (added back to R below).
	rm -rf "$aar"/res/*-v3[0-9]*
	find "$aar/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
		-e '/<attr name="android:lStar"\/>/d' {} +
	res+=(-S "$aar/res")
done
rm -f "$target"/classes/module-info.class "$target"/test-classes/module-info.class
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
	-A src/main/assets -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's R.java keeps the ids that res/values/public.xml pins.
rm "$target/generated-sources/r/za/co/britefen/mobile/R.java"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: android:lStar (0x01010647) goes
# back into the array at its sorted place, after android:alpha, and the app's attributes move up.
grep -rlZ ColorStateListItem "$target/generated-sources/r" | xargs -0 perl -0pi -e '
	s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f)/$1, 0x01010647/;
	s/(ColorStateListItem_(?:alpha|lStar) = )(\d+)/$1 . ($2 + 1)/ge;
	s/(public static int ColorStateListItem_alpha)/public static int ColorStateListItem_android_lStar = 2;\n        $1/'
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=za.co.britefen.mobile
END
