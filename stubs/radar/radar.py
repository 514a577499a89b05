#!/usr/bin/env python3
"""Stand-in for the Radar API host (api.myradarconnect.com), which RadarElement.getAuthJSON asks for a viewer session.

POST /v1/<account>/session with the form fields User, AuthenticationMode, SharedKey and IpAddress answers with a
session (JSON) made from them: the account, user and address, and a token signed with the account's shared key,
valid for 8 hours. A wrong key gives 401, a missing field or another mode than ServerIpPlusSharedKey 400, any
other request 404 (each with {"error": ...}).

Usage: stubs/radar/radar.py [--port N] [--account NAME=KEY ...]
The port defaults to the one in conf/radar.conf, the account to RadarAccount/RadarPSK of conf/imagemedical.env.
It listens on 127.0.0.1 until it is stopped.
"""
import argparse
import datetime
import hashlib
import hmac
import json
import os
import re
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))


def read_conf(path):
    values = {}
    try:
        with open(path, encoding="utf-8") as f:
            for line in f:
                line = line.strip()
                if line and not line.startswith("#") and "=" in line:
                    key, value = line.split("=", 1)
                    values[key.strip()] = value.strip()
    except OSError:
        pass
    return values


class RadarHandler(BaseHTTPRequestHandler):
    accounts = {}

    def answer(self, code, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer(404, {"error": "not found: " + self.path})

    def do_POST(self):
        m = re.fullmatch(r"/v1/([^/]+)/session", urllib.parse.urlsplit(self.path).path)
        length = int(self.headers.get("Content-Length") or 0)
        fields = urllib.parse.parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True)
        if not m:
            return self.answer(404, {"error": "not found: " + self.path})
        account = urllib.parse.unquote(m.group(1))
        field = {k: v[0] for k, v in fields.items()}
        missing = [k for k in ("User", "AuthenticationMode", "SharedKey", "IpAddress") if not field.get(k)]
        if missing:
            return self.answer(400, {"error": "missing fields: " + ", ".join(missing)})
        if field["AuthenticationMode"] != "ServerIpPlusSharedKey":
            return self.answer(400, {"error": "unknown authentication mode " + field["AuthenticationMode"]})
        key = self.accounts.get(account)
        if key is None or not hmac.compare_digest(key, field["SharedKey"]):
            return self.answer(401, {"error": "account " + account + " refuses the shared key"})
        issued = datetime.datetime.now(datetime.timezone.utc).replace(microsecond=0)
        expires = issued + datetime.timedelta(hours=8)
        claim = "|".join([account, field["User"], field["IpAddress"], expires.isoformat()])
        token = hmac.new(key.encode("utf-8"), claim.encode("utf-8"), hashlib.sha256).hexdigest()
        self.answer(200, {"account": account, "user": field["User"], "ipAddress": field["IpAddress"],
                          "sessionToken": token, "issued": issued.isoformat(), "expires": expires.isoformat()})

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Radar API host")
    parser.add_argument("--port", type=int, default=int(read_conf(os.path.join(ROOT, "conf/radar.conf")).get("port", "8095")))
    parser.add_argument("--account", action="append", default=[], help="NAME=KEY")
    args = parser.parse_args()
    accounts = dict(a.split("=", 1) for a in args.account)
    if not accounts:
        env = read_conf(os.path.join(ROOT, "conf/imagemedical.env"))
        if env.get("RadarAccount"):
            accounts[env["RadarAccount"]] = env.get("RadarPSK", "")
    RadarHandler.accounts = accounts
    ThreadingHTTPServer(("127.0.0.1", args.port), RadarHandler).serve_forever()


if __name__ == "__main__":
    main()
