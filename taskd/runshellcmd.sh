#!/bin/sh
# Runs a shell task of the task daemon (mellevex.taskd.Taskd, task type "sh") for TaskObject.runShellscript:
#   runshellcmd.sh -r <retry> <option> [<property>] [-j <jobID> -u <subjobID>] <script> [<args>...]
# <option>: -R run the task (-j/-u give its job and subjob), -E print its resources (space-separated),
# -D print its display name, -I print its duplicate id and duplicate priority ("<id> <priority>"),
# -G <property> print a property (1PST, 1PPE), -C clean up after a task that is dropped.
# The task script is called with the same option before its arguments:
#   <script> <option> [<property>] [<args>...]
# with TASKD_RETRY, TASKD_JOBID and TASKD_SUBJOBID in its environment; <script> is a path or a name on the PATH.
# A question the script does not answer (it fails) gets no answer: no resources, no duplicate id, no property,
# and the script's file name as display name. The exit code is the script's.

usage() {
  echo "usage: runshellcmd.sh -r <retry> -R|-E|-D|-I|-G <property>|-C [-j <jobID> -u <subjobID>] <script> [<args>...]" >&2
  exit 2
}

[ $# -ge 4 ] && [ "$1" = "-r" ] || usage
TASKD_RETRY=$2
option=$3
shift 3
TASKD_JOBID=
TASKD_SUBJOBID=
case "$option" in
  -G)
    [ $# -ge 2 ] || usage
    property=$1
    shift ;;
  -R)
    if [ "$1" = "-j" ]; then
      [ $# -ge 5 ] && [ "$3" = "-u" ] || usage
      TASKD_JOBID=$2
      TASKD_SUBJOBID=$4
      shift 4
    fi ;;
  -E|-D|-I|-C) ;;
  *) usage ;;
esac
export TASKD_RETRY TASKD_JOBID TASKD_SUBJOBID
script=$1
shift

case "$option" in
  -R|-C) exec "$script" "$option" "$@" ;;
  -G) answer=$("$script" -G "$property" "$@") ;;
  *) answer=$("$script" "$option" "$@") ;;
esac
status=$?
[ $status -eq 0 ] || answer=
[ -n "$answer" ] || [ "$option" != "-D" ] || answer=$(basename "$script")
printf '%s' "$answer"
exit $status
