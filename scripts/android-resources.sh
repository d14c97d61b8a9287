#!/bin/sh
# Run by Maven (generate-sources) in target/: unpacks the AARs that copy-dependencies put in
# aars/main (the app's) and aars/test (Robolectric's), puts their classes on the class paths, and
# runs Debian's aapt: R for the app and for each AAR's package, and the resource package
# resources.ap_ that Robolectric loads.
# Arguments: project folder, framework-res.apk
set -e
base=$1
unpack() {
	for aar in aars/$1/*/*.aar; do
		dir=${aar%.aar}
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
		done
	done
}
unpack main classes
unpack test test-classes

res=""
packages=""
for dir in aars/main/*/*/; do
	if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
	packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" $res -I "$2" --extra-packages "${packages#:}" \
	-J generated-sources/r -F resources.ap_
