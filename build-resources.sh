#!/bin/bash
# Unpacks the support library's AARs and builds R and the resource package with aapt.
# Arguments: the folder of the copied AARs, the classes folder, the R source folder, the package file.
set -e
aars=$1 classes=$2 gen=$3 apk=$4
res=() packages=()
for aar in "$aars"/*.aar; do
    dir=$aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # androidx.test comes with Robolectric; surefire puts its classes on the test class path.
    case $(basename "$aar") in androidx.test*) continue ;; esac
    unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        # The library classes read their own R classes.
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -0 mp3 -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
