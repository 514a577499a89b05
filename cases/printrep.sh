#!/usr/bin/env bash
# Prints the report of a study, or faxes it (-f), for the list actions Print Report and Fax Report:
#   printrep.sh [-f] [-c cSize=<size>] <study instance UID> [lpr options ...]
# It renders the report as a text page (the patient and study from the study's row of the database, then each report
# object that listReportObjects of SR_HOME names: its interpretations and texts, read with dcmtk's dcmdump and the
# product's dictionary of UTILS_HOME) and, unless the size is None, a JPEG of each image of the study (dcmj2pnm;
# <size> pixels wide when it is a number), and hands them to the print spooler's lpr (setting LPR) with the options
# that follow the study UID: the printer (-P; for a fax the fax driver's queue), the job name (-J; for a fax the
# number to dial), -o options. Exit code: lpr's; 1 if the study or its report is missing.
set -u -o pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
VAR=${VAR:-$ROOT/var}
LPR=${LPR:-$ROOT/stubs/print/lpr}
SR_HOME=${SR_HOME:-$ROOT/stubs/sr}
# dcmtk reads the report's private sequences with this product's dictionary
export DCMDICTPATH=${DCMDICTPATH:-$(ls /usr/share/libdcmtk*/dicom.dic | tail -n 1)}:${UTILS_HOME:-$ROOT/stubs/utils}/mellevex.dic
REPO=${REPOSITORY_HOME:-$VAR/repository}/${REPOSITORY_DATA_DICOM:-dicom}
fax= size=
while getopts "fc:" o; do
  case $o in f) fax=1 ;; c) size=${OPTARG#cSize=} ;;
    *) echo "usage: $0 [-f] [-c cSize=<size>] <study UID> [lpr options]" >&2; exit 2 ;; esac
done
shift $((OPTIND - 1))
study=${1:-}
[ $# -gt 0 ] && shift
[[ $study =~ ^[0-9.]+$ ]] && [ -d "$REPO/$study" ] || { echo "printrep: no study '$study' in $REPO" >&2; exit 1; }
reports=$("$SR_HOME/bin/listReportObjects" -S "$study") || exit 1
[ -n "$reports" ] || { echo "printrep: study $study has no report" >&2; exit 1; }
work=$(mktemp -d "${TMPDIR:-/tmp}/printrep.XXXXXX") || exit 1
trap 'rm -rf "$work"' EXIT

row=$(mysql -h "${MYSQL_HOST_PRINT:-127.0.0.1}" -P "${MYSQL_TCP_PORT:-3306}" -B -N "${DBNAME:-imagemedical}" \
  -e "SELECT PNAME, PID, PBDATE, STYDATE, ACCNO, STYDESCR, MODALITY, REFPHYS FROM ${STUDYTBL:-Dcstudy} WHERE STYIUID='$study'") || exit 1
row=${row//NULL/}
IFS=$'\x1f' read -r pname pid pbdate stydate accno descr modality refphys <<< "${row//$'\t'/$'\x1f'}"
{
  [ -n "$fax" ] && echo "FAX"
  echo "Report of study $study"
  echo "Patient: ${pname//^/ } (ID $pid, born $pbdate)"
  echo "Study: $stydate $modality $descr, accession number $accno, referring physician ${refphys//^/ }"
  for r in $reports; do
    echo
    dcmdump -q +L +U8 "$REPO/$study/$r" 2>/dev/null | awk '
      function val(l) { sub(/^[^[]*\[/, "", l); sub(/\][^]]*$/, "", l); return l }
      function flush() {
        if (type != "") print type (st != "" ? " (" st ")" : "") (author != "" ? " by " author : "")
        if (text != "") print text
        type = st = author = text = ""
      }
      /^ *\(fffe,e000\)/ || /^ *\(fffe,e00d\)/ { flush() }
      /^ *\(4008,0210\)/ { type = val($0) } /^ *\(4008,0212\)/ { st = val($0) }
      /^ *\(4008,010c\)/ { author = val($0); gsub(/\^/, " ", author) }
      /^ *\(4008,010b\)/ || /^ *\(0040,a160\)/ { text = val($0) }
      END { flush() }'
  done
} > "$work/report.txt"
files=("$work/report.txt")
if [ "$size" != None ]; then
  for f in "$REPO/$study"/*; do
    n=$(basename "$f")
    case " $reports " in *" $n "*) continue ;; esac
    case $n in PbR.*) continue ;; esac
    dcmdump -q +P 0028,0010 "$f" 2>/dev/null | grep -q '^(0028,0010)' || continue
    scale=()
    [[ $size =~ ^[0-9]+$ ]] && scale=(+Sxv "$size")
    dcmj2pnm -q "${scale[@]}" +oj "$f" "$work/$n.jpg" && files+=("$work/$n.jpg")
  done
fi
"$LPR" "$@" "${files[@]}"
