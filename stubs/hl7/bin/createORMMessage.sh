#!/usr/bin/env bash
# Stand-in for the HL7 interface's order message (createORMMessage.sh -s -S <study> -m ORDER
# -e HL7_ORDER_COMPLETED|HL7_ORDER_UPDATED): writes an HL7 v2.3.1 ORM^O01 for the RIS, built from the study's row
# of the database: ORC status changed (SC) with the order status CM (completed) or IP (updated, in process), and the
# OBR of the order with its procedure and the study's date. With -s it goes into var/hl7/out/ (options: see
# hl7common.sh). Exit code 0, 1 on an error.
. "$(dirname "$0")/hl7common.sh"
case $event in HL7_ORDER_COMPLETED) status=CM ;; HL7_ORDER_UPDATED) status=IP ;;
  *) echo "createORMMessage: unknown event '$event'" >&2; exit 1 ;; esac
[ "$kind" = ORDER ] || { echo "createORMMessage: unknown message '$kind'" >&2; exit 1; }
study_row PID PNAME PBDATE PSEX ACCNO ORDERNO PROCCODE REQPROCDESC STYDESCR STYDATE STYTIME MODALITY REFPHYS MAINST || exit 1
{
  msh "ORM^O01"
  pid
  printf 'ORC|SC|%s|%s||%s||||%s\r' "$(esc "$ORDERNO")" "$(esc "$ACCNO")" "$status" "$NOW"
  printf 'OBR|1|%s|%s|%s^%s|||%s%s|||||||||%s||%s||||%s||%s|%s\r' "$(esc "$ORDERNO")" "$(esc "$ACCNO")" "$(esc "$PROCCODE")" \
    "$(esc "${REQPROCDESC:-$STYDESCR}")" "$STYDATE" "$STYTIME" "$REFPHYS" "$(esc "$ACCNO")" "$NOW" "$(esc "$MODALITY")" \
    "$([ "$status" = CM ] && echo F || echo I)"
} | deliver ORM
