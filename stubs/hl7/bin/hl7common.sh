# Shared part of the HL7 stand-ins (createORUMessage.sh, createORMMessage.sh), sourced by them: the options, the
# study's row of the database, the MSH and PID segments, and where a message goes.
# Options: -s (send: the message goes into var/hl7/out/, its path to standard output; without -s the message itself
# goes to standard output), -S <study instance UID>, -f <report file>, -m <REPORT|ORDER>, -e <event>.
set -u -o pipefail
ROOT=$(cd "$(dirname "$0")/../../.." && pwd)
VAR=${VAR:-$ROOT/var}
send= study= report= kind= event=
while getopts "sS:f:m:e:" o; do
  case $o in s) send=1 ;; S) study=$OPTARG ;; f) report=$OPTARG ;; m) kind=$OPTARG ;; e) event=$OPTARG ;;
    *) echo "usage: $0 [-s] -S <study> [-f <report>] -m <REPORT|ORDER> -e <event>" >&2; exit 2 ;; esac
done
[[ $study =~ ^[0-9.]+$ ]] || { echo "$(basename "$0"): bad study UID '$study'" >&2; exit 1; }

# HL7 text: the separators of the field escaped
esc() { local v=${1//\\/\\E\\}; v=${v//|/\\F\\}; v=${v//^/\\S\\}; v=${v//&/\\T\\}; v=${v//\~/\\R\\}; printf '%s' "${v//$'\n'/\\.br\\}"; }

# the study's row: sets the variables of the columns named
study_row() {
  local cols="$*" row
  row=$(mysql -h "${MYSQL_HOST_HL7:-127.0.0.1}" -P "${MYSQL_TCP_PORT:-3306}" -B -N "${DBNAME:-imagemedical}" \
    -e "SELECT $(echo "$cols" | sed 's/ /,/g') FROM ${STUDYTBL:-Dcstudy} WHERE STYIUID='$study'") || return 1
  [ -n "$row" ] || { echo "$(basename "$0"): no study $study in the database" >&2; return 1; }
  local i=0 c values names
  read -r -a names <<< "$cols"
  # tab is whitespace to read, which would merge empty columns: split at a separator that is not
  IFS=$'\x1f' read -r -a values <<< "${row//$'\t'/$'\x1f'}"
  for c in "${names[@]}"; do
    local v=${values[$i]:-}
    [ "$v" = NULL ] && v=
    printf -v "$c" '%s' "$v"
    i=$((i + 1))
  done
}

NOW=$(date '+%Y%m%d%H%M%S')
CONTROL_ID="$NOW$$"
# MSH of a message type (e.g. ORU^R01)
msh() { printf 'MSH|^~\\&|%s|%s|RIS|RIS|%s||%s|%s|P|2.3.1\r' "${SHORT_PRODUCT_NAME:-imagemedical}" "${DICOM_AE_TITLE:-IMAGEMEDICAL}" "$NOW" "$1" "$CONTROL_ID"; }
# PID of the study's patient (needs study_row PID PNAME PBDATE PSEX)
pid() { printf 'PID|1||%s||%s||%s|%s\r' "$(esc "$PID")" "$PNAME" "$PBDATE" "$(esc "$PSEX")"; }

# writes the message (standard input) to the outgoing folder (-s) or to standard output
deliver() {
  if [ -n "$send" ]; then
    mkdir -p "$VAR/hl7/out" || return 1
    local f="$VAR/hl7/out/${NOW}_${CONTROL_ID}_$1.hl7"
    cat > "$f.tmp" && mv "$f.tmp" "$f" && echo "$f"
  else
    cat
  fi
}
