#!/usr/bin/env python3
"""Stand-in for a party that registered a callback with the scheduler (table CallbackURL: its URL).

cases.CallbackTask calls each URL of a callback when an action the callback is registered for (CallbackRegistry)
is logged. This server takes such calls: it records each one (time, method, path, query and body) as a line of
JSON in its log file and answers 200 with the number of calls recorded so far; a path given with --fail answers
500 (to see the task retried).

Usage: stubs/callback/callback.py [--port N] [--log FILE] [--fail PATH ...]
The port defaults to 8096, the log to var/callback/calls.log of the checkout. It listens on 127.0.0.1 until it is
stopped.
"""
import argparse
import datetime
import json
import os
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))


class CallbackHandler(BaseHTTPRequestHandler):
    log_file = None
    fail = set()
    lock = threading.Lock()
    count = 0

    def record(self):
        parts = urllib.parse.urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        call = {"time": datetime.datetime.now().isoformat(timespec="seconds"), "method": self.command,
                "path": parts.path, "query": urllib.parse.parse_qs(parts.query), "body": body}
        with CallbackHandler.lock:
            with open(CallbackHandler.log_file, "a", encoding="utf-8") as f:
                f.write(json.dumps(call) + "\n")
            CallbackHandler.count += 1
            count = CallbackHandler.count
        code = 500 if parts.path in CallbackHandler.fail else 200
        data = json.dumps({"recorded": count}).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = record
    do_POST = record

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Callback receiver stand-in")
    parser.add_argument("--port", type=int, default=8096)
    parser.add_argument("--log", default=os.path.join(ROOT, "var", "callback", "calls.log"))
    parser.add_argument("--fail", action="append", default=[])
    args = parser.parse_args()
    os.makedirs(os.path.dirname(os.path.abspath(args.log)), exist_ok=True)
    CallbackHandler.log_file = args.log
    CallbackHandler.fail = set(args.fail)
    ThreadingHTTPServer(("127.0.0.1", args.port), CallbackHandler).serve_forever()


if __name__ == "__main__":
    main()
