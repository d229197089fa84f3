#!/usr/bin/env python3
"""Stand-in for the signals server that the app polls; the real server can't be had here.

Serves GET /api/alerts, GET /api/subscription and, to feed it, POST /api/alerts on 127.0.0.1.
Every request needs "Authorization: Bearer TOKEN" (else 401); once the subscription has ended,
which is at once without --expires-in, the GET calls answer 402. Alerts are kept in memory.

    python3 stubs/signals_server.py --port PORT --token TOKEN [--expires-in SECONDS]
"""
import argparse
import gzip
import json
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

alerts = []


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        if "gzip" in self.headers.get("Accept-Encoding", ""):
            data = gzip.compress(data)
            self.send_header("Content-Encoding", "gzip")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def allowed(self, subscribed=True):
        if self.headers.get("Authorization") != "Bearer " + args.token:
            self.answer(401, {"error": "unauthorized"})
        elif subscribed and time.time() >= expires_at:
            self.answer(402, {"error": "subscription ended"})
        else:
            return True
        return False

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path not in ("/api/alerts", "/api/subscription"):
            self.answer(404, {"error": "not found"})
        elif not self.allowed():
            pass
        elif url.path == "/api/subscription":
            self.answer(200, {"expires_at": expires_at})
        else:
            found = sorted(alerts, key=lambda a: a["timestamp"])
            if "since" in query:
                since = float(query["since"][0])
                found = [a for a in found if a["timestamp"] >= since]
            if "limit" in query:
                found = found[max(len(found) - int(query["limit"][0]), 0):]
            self.answer(200, found)

    def do_POST(self):
        if urlparse(self.path).path != "/api/alerts":
            self.answer(404, {"error": "not found"})
        elif self.allowed(subscribed=False):
            alert = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            alert.setdefault("timestamp", int(time.time()))
            alerts.append(alert)
            self.answer(201, alert)


parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("--port", type=int, required=True)
parser.add_argument("--token", required=True)
parser.add_argument("--expires-in", type=float, default=0)
args = parser.parse_args()
expires_at = int(time.time() + args.expires_in)
ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
