#!/usr/bin/env bash
# Stand-in for the RIS interface's order processor: processorder.sh -f <edit script> -u <user>
# The edit script holds one edit a line (StudyToolbox.deleteOrder cancels an order, RegisterDicomFile completes one):
#   -t "(gggg,eeee)" [-s "(gggg,eeee)"] -r <VR> [-v "<value>"]
# the tag, the sequence it goes into (its first item), its VR and its value; a sequence without a value is made
# anew (empty, or with the items the next lines fill). The order is the study whose UID the
# (0020,000d) line gives; its order object is that study's PbR.* file in the DICOM repository. The edits are applied
# to the object with dcmtk's dcmodify (private tags get the VR of the script, under the object's private creator),
# and a line goes to var/iface/orders.log. Exit code 0 when the object was edited, 1 on an error.
set -u
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
VAR=${VAR:-$ROOT/var}
REPO=${REPOSITORY_HOME:-$VAR/repository}/${REPOSITORY_DATA_DICOM:-dicom}
file= user=
while getopts "f:u:" o; do
  case $o in f) file=$OPTARG ;; u) user=$OPTARG ;; *) echo "usage: $0 -f <edit script> -u <user>" >&2; exit 2 ;; esac
done
[ -r "$file" ] || { echo "processorder: no edit script '$file'" >&2; exit 1; }

tag='\(([0-9a-fA-F]{4}),([0-9a-fA-F]{4})\)'
re="^-t \"$tag\"( -s \"$tag\")? -r ([A-Z]{2})( -v \"(.*)\")?\$"
edits=() uid= dict= empty= filled=
while IFS= read -r line || [ -n "$line" ]; do
  [ -z "${line// }" ] && continue
  [[ $line =~ $re ]] || { echo "processorder: bad edit line: $line" >&2; exit 1; }
  g=${BASH_REMATCH[1],,} e=${BASH_REMATCH[2],,} sg=${BASH_REMATCH[4],,} se=${BASH_REMATCH[5],,}
  vr=${BASH_REMATCH[6]} hasv=${BASH_REMATCH[7]} v=${BASH_REMATCH[8]}
  [ "$g,$e" = "0020,000d" ] && uid=$v
  path="($g,$e)"
  [ -n "$sg" ] && path="($sg,$se)[0].$path"
  if [ -n "$hasv" ]; then edits+=(-i "$path=$v")
  elif [ "$vr" = SQ ] && [ -z "$sg" ]; then
    # a sequence made anew (dcmodify reaches into a private sequence only while it makes it)
    edits+=(-e "$path"); empty+=" $path"
  else edits+=(-i "$path"); fi
  [ -n "$sg" ] && filled+=" ($sg,$se)"
  dict+="$g,$e,$vr"$'\n'
done < "$file"
for sq in $empty; do [[ " $filled " == *" $sq "* ]] || edits+=(-i "$sq"); done
[ -n "$uid" ] || { echo "processorder: the edit script names no order (0020,000d)" >&2; exit 1; }
obj=$(ls -1 "$REPO/$uid"/PbR.* 2>/dev/null | head -n 1)
[ -n "$obj" ] || { echo "processorder: no order object of $uid in $REPO" >&2; exit 1; }

# a private dictionary for the private tags the script names: (gggg,"<creator>",ee) <VR>
pdic=$(mktemp) || exit 1
trap 'rm -f "$pdic"' EXIT
while IFS=, read -r g e vr; do
  [ -z "$g" ] && continue
  (( 16#$g % 2 == 1 && 16#$e >= 16#1000 )) || continue
  creator=$(dcmdump -q +P "$g,00${e:0:2}" "$obj" 2>/dev/null | sed -n 's/^[^[]*\[\(.*\)\].*$/\1/p' | head -n 1)
  [ -n "$creator" ] || { echo "processorder: $obj has no private creator for ($g,$e)" >&2; exit 1; }
  printf '(%s,"%s",%s)\t%s\tOrderEdit%s%s\t1-n\tPrivateTag\n' "$g" "$creator" "${e:2:2}" "$vr" "$g" "$e" >> "$pdic"
done <<< "$dict"
base=${DCMDICTPATH:-$(ls -1 /usr/share/libdcmtk*/dicom.dic 2>/dev/null | head -n 1)}
DCMDICTPATH="$base:$pdic" dcmodify -q -nb -imt "${edits[@]}" "$obj" || { echo "processorder: dcmodify failed on $obj" >&2; exit 1; }

mkdir -p "$VAR/iface"
echo "$(date '+%Y-%m-%d %H:%M:%S') user=$user order=$uid object=$(basename "$obj") edits=$(tr '\n' ';' < "$file")" >> "$VAR/iface/orders.log"
exit 0
