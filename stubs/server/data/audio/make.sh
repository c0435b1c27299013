#!/bin/bash
# Makes the MP3 clips the back-end stand-in builds its book files from (run it again after editing the data):
# s<ContentID>_<n>.mp3 for the n-th sentence of a chapter in ../sentences.txt, w_<spelling>.mp3 for each word of
# ../words.txt (spelling lower-cased, other than a-z0-9 as "_"). Spoken by Debian's espeak-ng, encoded by lame as
# MPEG-1 Layer III, 44.1 kHz mono, CBR 32 kbit/s, without a Xing/Info frame (the server counts frames for timings).
set -e
cd "$(dirname "$0")"
wav=$(mktemp --suffix=.wav)
trap 'rm -f "$wav"' EXIT
clip() { espeak-ng -v en -w "$wav" "$2"; lame --quiet -t --cbr -b 32 --resample 44.1 -m m "$wav" "$1"; }
declare -A count
while IFS=$'\t' read -r id en zh; do
	[[ -z "$id" || "$id" == \#* ]] && continue
	count[$id]=$(( ${count[$id]:-0} + 1 ))
	clip "s${id}_${count[$id]}.mp3" "$en"
done < ../sentences.txt
while IFS=$'\t' read -r book content spelling rest; do
	[[ -z "$book" || "$book" == \#* ]] && continue
	clip "w_$(printf %s "$spelling" | tr 'A-Z' 'a-z' | sed 's/[^a-z0-9]/_/g').mp3" "$spelling"
done < ../words.txt
