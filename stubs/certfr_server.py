"""Stand-in for CERT-FR's web server, which can't be reached here; not the real service.

python3 stubs/certfr_server.py PORT FOLDER listens on 127.0.0.1:PORT and answers GET .../tar/<year>.tar,
in origin or proxy form, with a tar built at that moment from the files in FOLDER whose names
carry that year (CERTFR-<year>-...); an empty tar where none do.
"""
import io
import os
import re
import sys
import tarfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        match = re.search(r"/tar/(\d{4})\.tar$", self.path)
        if not match:
            self.send_error(404)
            return
        buffer = io.BytesIO()
        with tarfile.open(fileobj=buffer, mode="w") as tar:
            for name in sorted(os.listdir(FOLDER)):
                if name.startswith("CERTFR-" + match.group(1) + "-"):
                    tar.add(os.path.join(FOLDER, name), arcname=name)
        body = buffer.getvalue()
        self.send_response(200)
        self.send_header("Content-Type", "application/x-tar")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    FOLDER = sys.argv[2]
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
