#!/usr/bin/env python3
"""Stand-in for the parent server that keeps only the database (a worklist server): the page
/dotcom/syncStudy.jsp, to which StudySynchronizer posts a study's rows.

POST /dotcom/syncStudy.jsp with a multipart/form-data body: cStudy, cNumTables and, for each table i, cTableName<i>,
cTableRows<i>, cUniqAttr<i>, cFields<i> (comma list), cUniqValues<i> and cValues<i> (a line a row); optional cForced,
cNumSources, cAutoRetrieve. The request is checked (every table's field, the number of rows and of values in each
row against the fields) and stored as JSON in <store>/<study>/<time>_<n>.json; the answer is "OK". A request that
does not check gives 400 with the reason; any other request 404. With --refuse every sync is refused (503, "REFUSED").

Usage: stubs/dotcom/parent.py [--host H] [--port N] [--store DIR] [--refuse]
The port defaults to HTTP_PORT (the environment, else conf/imagemedical.env), as the child reaches its parent on the
installation's port; the store to var/dotcom/parent. It listens on 127.0.0.1 until it is stopped.
"""
import argparse
import email.parser
import email.policy
import itertools
import json
import os
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
COUNTER = itertools.count(1)


def env_value(key, default):
    if os.environ.get(key):
        return os.environ[key]
    try:
        with open(os.path.join(ROOT, "conf", "imagemedical.env"), encoding="utf-8") as f:
            for line in f:
                m = re.match(r"\s*" + key + r"\s*=\s*(.*?)\s*$", line)
                if m:
                    return m.group(1)
    except OSError:
        pass
    return default


def split_values(row):
    """The SQL literals of a row: 'text' (with \\ escapes), numbers, null."""
    values, i = [], 0
    while i < len(row):
        if row[i] == "'":
            j, text = i + 1, []
            while j < len(row) and row[j] != "'":
                if row[j] == "\\" and j + 1 < len(row):
                    j += 1
                text.append(row[j])
                j += 1
            if j >= len(row):
                raise ValueError("unclosed text in " + row)
            values.append("".join(text))
            i = j + 1
        else:
            j = row.find(",", i)
            j = len(row) if j < 0 else j
            literal = row[i:j].strip()
            values.append(None if literal == "null" else literal)
            i = j
        if i < len(row):
            if row[i] != ",":
                raise ValueError("bad row " + row)
            i += 1
    return values


def parse_sync(fields):
    """The stored form of a sync request; ValueError if it does not check."""
    study = fields.get("cStudy", "")
    if not study:
        raise ValueError("no cStudy")
    tables = []
    for i in range(int(fields.get("cNumTables", "-1"))):
        name, rows = fields.get("cTableName%d" % i), fields.get("cTableRows%d" % i)
        columns = fields.get("cFields%d" % i, "")
        if not name or rows is None or not columns:
            raise ValueError("table %d is incomplete" % i)
        columns = columns.split(",")
        lines = [l for l in fields.get("cValues%d" % i, "").split("\n") if l]
        uniq = [l for l in fields.get("cUniqValues%d" % i, "").split("\n") if l] if int(rows) else []
        if len(lines) != int(rows):
            raise ValueError("%s: %s rows announced, %d sent" % (name, rows, len(lines)))
        table_rows = []
        for line in lines:
            values = split_values(line)
            if len(values) != len(columns):
                raise ValueError("%s: %d values for %d fields" % (name, len(values), len(columns)))
            table_rows.append(dict(zip(columns, values)))
        tables.append({"table": name, "uniqAttr": fields.get("cUniqAttr%d" % i), "uniqValues": uniq, "rows": table_rows})
    if not tables and "cNumTables" not in fields:
        raise ValueError("no cNumTables")
    return {"study": study, "forced": fields.get("cForced") == "yes", "numSources": fields.get("cNumSources"),
            "autoRetrieve": fields.get("cAutoRetrieve") == "true", "tables": tables}


class ParentHandler(BaseHTTPRequestHandler):
    def answer(self, code, text):
        body = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path.split("?")[0] != "/dotcom/syncStudy.jsp":
            self.answer(404, "no such page")
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        if self.server.refuse:
            self.answer(503, "REFUSED")
            return
        ctype = self.headers.get("Content-Type", "")
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + body)
        if not msg.is_multipart():
            self.answer(400, "not a multipart/form-data request")
            return
        fields = {}
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name:
                fields[name] = part.get_payload(decode=True).decode("utf-8")
        try:
            sync = parse_sync(fields)
        except ValueError as ex:
            self.answer(400, "ERROR " + str(ex))
            return
        folder = os.path.join(self.server.store, sync["study"])
        os.makedirs(folder, exist_ok=True)
        path = os.path.join(folder, "%s_%d.json" % (time.strftime("%Y%m%d%H%M%S"), next(COUNTER)))
        with open(path + ".tmp", "w", encoding="utf-8") as f:
            json.dump(sync, f, indent=1, ensure_ascii=False)
        os.replace(path + ".tmp", path)
        self.answer(200, "OK")

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description="parent server stand-in (/dotcom/syncStudy.jsp)")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=int(env_value("HTTP_PORT", "8080")))
    ap.add_argument("--store", default=os.path.join(ROOT, "var", "dotcom", "parent"))
    ap.add_argument("--refuse", action="store_true", help="refuse every sync")
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), ParentHandler)
    server.store, server.refuse = args.store, args.refuse
    server.serve_forever()


if __name__ == "__main__":
    main()
