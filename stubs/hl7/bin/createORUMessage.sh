#!/usr/bin/env bash
# Stand-in for the HL7 interface's report message (createORUMessage.sh -s -S <study> -f <report> -m REPORT
# -e HL7_REPORT_APPROVED|HL7_REPORT_PRELIMINARY): writes an HL7 v2.3.1 ORU^R01 for the RIS, built from the study's
# row of the database (patient, order, accession number, study) and the report object (one OBX for each
# interpretation or text of the report, read with dcmtk's dcmdump); result status F for an approved report, P
# otherwise. With -s it goes into var/hl7/out/ (options: see hl7common.sh). Exit code 0, 1 on an error.
. "$(dirname "$0")/hl7common.sh"
case $event in HL7_REPORT_APPROVED) status=F ;; HL7_REPORT_PRELIMINARY) status=P ;;
  *) echo "createORUMessage: unknown event '$event'" >&2; exit 1 ;; esac
[ "$kind" = REPORT ] || { echo "createORUMessage: unknown message '$kind'" >&2; exit 1; }
[ -r "$report" ] || { echo "createORUMessage: no report file '$report'" >&2; exit 1; }
dump=$(dcmdump -q +L +U8 "$report" 2>/dev/null || dcmdump -q +L "$report") || { echo "createORUMessage: cannot read $report" >&2; exit 1; }
study_row PID PNAME PBDATE PSEX ACCNO ORDERNO PROCCODE STYDESCR STYDATE STYTIME MODALITY REFPHYS || exit 1

# the report's interpretations (type, status, author, text) and plain texts, one a line, tab-separated
items=$(printf '%s\n' "$dump" | awk '
  function val(l) { sub(/^[^[]*\[/, "", l); sub(/\][^]]*$/, "", l); return l }
  function flush() { if (type != "" || text != "") print type "\t" st "\t" author "\t" text; type = st = author = text = "" }
  /^ *\(4008,0210\)/ { type = val($0) } /^ *\(4008,0212\)/ { st = val($0) } /^ *\(4008,010c\)/ { author = val($0) }
  /^ *\(4008,010b\)/ { text = val($0) } /^ *\(0040,a160\)/ { text = val($0); if (type == "") type = "TEXT" }
  /^ *\(fffe,e00d\)/ { flush() } END { flush() }')
[ -n "$items" ] || { echo "createORUMessage: $report holds no interpretation" >&2; exit 1; }

{
  msh "ORU^R01"
  pid
  reader=$(printf '%s\n' "$items" | head -n 1 | cut -f 3)
  printf 'OBR|1|%s|%s|%s^%s|||%s%s|||||||||%s||%s||||%s||%s|%s||||||%s\r' "$(esc "$ORDERNO")" "$(esc "$ACCNO")" \
    "$(esc "$PROCCODE")" "$(esc "$STYDESCR")" "$STYDATE" "$STYTIME" "$REFPHYS" "$(esc "$ACCNO")" "$NOW" "$(esc "$MODALITY")" \
    "$status" "$reader"
  n=0
  while IFS=$'\x1f' read -r type st author text; do # (an empty status or author keeps its place, as in study_row)
    n=$((n + 1))
    printf 'OBX|%d|TX|%s^%s||%s||||||%s|||||%s\r' "$n" "$(esc "$type")" "$(esc "${st:-}")" "$(esc "$text")" "$status" "$author"
  done <<< "${items//$'\t'/$'\x1f'}"
} | deliver ORU
