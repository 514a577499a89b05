#!/usr/bin/env bash
# Stand-in for convertreport.sh of the structured-report package, which upgrades the PbRs and dictations of a study
# written in an older format version (RegisterDicomFile.checkAndStartConversion runs it when a PbR or dictation
# comes with a format version (F215,1010) other than PBR_CURRENT_VERSION, and stops registering it).
#   convertreport.sh -S <study UID> [-d] [-f]
# It upgrades the study's PbRs (with -f: its dictations, SOP class PBDICTATION_SOPCLASS) of another version in the
# DICOM repository: the format version becomes PBR_CURRENT_VERSION (dcmtk's dcmodify, with the product's private
# dictionary stubs/utils/mellevex.dic). With -d it queues the registration of each upgraded object for the task daemon
# (a cases.Dcreg task file in TASKD_VAR/new), which registers it in the object's place.
# Settings are those of the process environment, else of conf/imagemedical.env.
# Exit code 0 when every object that needed it was upgraded (and queued), 1 otherwise, 2 for a bad call.
set -u
MAIN=$(cd "$(dirname "$0")/../.." && pwd)

# the value of a setting: the environment's, else conf/imagemedical.env's with ${NAME} replaced
conf() {
  local v n r
  v=$(printenv "$1") || v=$(sed -n "s/^$1=//p" "$MAIN/conf/imagemedical.env" | tail -n 1)
  while [[ $v =~ \$\{([A-Za-z_.]+)\} ]]; do
    n=${BASH_REMATCH[1]}
    case $n in
      user.dir) r=$MAIN ;; user.home) r=$HOME ;; user.name) r=$(id -un) ;; *) r=$(conf "$n") ;;
    esac
    v=${v//\$\{$n\}/$r}
  done
  printf '%s' "$v"
}

study= register=no dictations=no
while getopts "S:df" opt; do
  case $opt in
    S) study=$OPTARG ;; d) register=yes ;; f) dictations=yes ;;
    *) echo "usage: convertreport.sh -S <study UID> [-d] [-f]" >&2; exit 2 ;;
  esac
done
[ -n "$study" ] || { echo "usage: convertreport.sh -S <study UID> [-d] [-f]" >&2; exit 2; }

dir=$(conf REPOSITORY_HOME)/$(conf REPOSITORY_DATA_DICOM)/$study
[ -d "$dir" ] || { echo "convertreport.sh: study $study is not in the DICOM repository" >&2; exit 1; }
version=$(conf PBR_CURRENT_VERSION)
pbr_class=$(conf PBREPORT_SOPCLASS)
pbd_class=$(conf PBDICTATION_SOPCLASS)
base=${DCMDICTPATH:-$(ls /usr/share/libdcmtk*/dicom.dic | tail -n 1)}
export DCMDICTPATH=$base:$MAIN/stubs/utils/mellevex.dic
value() { dcmdump -q -Un -s +P "$1" "$2" 2>/dev/null | sed -n 's/^[^[]*\[\(.*\)\].*$/\1/p'; }

# queues the registration of an object (the task file of IMScriptContext.createChildTask)
queue() {
  local new prio id name
  new=$(conf TASKD_VAR)/new
  prio=$(sed -n 's/^priority\.DCREG=//p' "$(conf CONF)/taskd.conf" 2>/dev/null | tr -d ' ')
  id=$(date +%Y%m%d%H%M%S%3N)_$$_$2
  name=$(printf '%04d' "${prio:-50}").${id:0:14}.J$id.S0.T$id.R0000.class
  mkdir -p "$new" &&
  printf 'cases.Dcreg -f "%s" -s "%s"\n#1JNA=Registering the upgraded %s\n' "$1" "$study" "$1" > "$new/.$name" &&
  mv "$new/.$name" "$new/$name"
}

status=0 n=0
for f in "$dir"/*; do
  [ -f "$f" ] || continue
  name=$(basename "$f")
  class=$(value 0008,0016 "$f")
  if [ $dictations = yes ]; then
    [ "$class" = "$pbd_class" ] || continue
  else
    [[ $name == PbR.* || "$class" = "$pbr_class" ]] || continue
  fi
  [ "$(value f215,1010 "$f")" != "$version" ] || continue
  if ! dcmodify -q -nb -i "(f215,1010)=$version" "$f"; then
    echo "convertreport.sh: $f could not be upgraded" >&2; status=1; continue
  fi
  n=$((n + 1))
  if [ $register = yes ] && ! queue "$name" $n; then
    echo "convertreport.sh: the registration of $f could not be queued" >&2; status=1
  fi
done
exit $status
