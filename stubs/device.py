#!/usr/bin/env python3
"""Stand-in for one data logger on the local network (loggers are devices and are not rebuilt here).

It answers the app's discovery request (a UDP datagram to port 8023, read through a raw socket,
since the app itself holds that port) with a reply in the layout that MainActivity.sendUDP() reads,
and serves HTTP on its own address, port 80:
  GET  /table.xml  its table in the shape that MainActivity.makeXml() writes, readings that change
  POST /table.xml  a makeXml() body: stores that tag
  GET  /           the own plain page (second family only)
Run as root, one instance per loopback address, e.g.
  sudo python3 stubs/device.py --family 1 --name "Logger A" --addr 127.0.0.2 --sensor1 1 --sensor2 2
"""
import argparse, math, random, re, socket, struct, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

UDP_PORT, REQUEST_LEN = 8023, 32
MODEL_IDX, HOST_IDX, IPADDR_IDX, SENS1_IDX, SENS2_IDX, NAME_IDX, NAME_LEN = 28, 76, 92, 116, 118, 120, 32
MODELS = {1: b"GL100", 2: b"GL840"}  # the model names that MainActivity knows for each family

args = argparse.ArgumentParser(description=__doc__.splitlines()[0])
args.add_argument("--family", type=int, choices=(1, 2), default=1)
args.add_argument("--name", default="Logger")
args.add_argument("--addr", default="127.0.0.2")
args.add_argument("--sensor1", type=int, default=1)
args.add_argument("--sensor2", type=int, default=0)
opt = args.parse_args()
settings = {"interval": "1", "alarm": "0"}
lock = threading.Lock()


def reply():
    data = bytearray(NAME_IDX + NAME_LEN)
    name = opt.name.encode()[:16]
    data[MODEL_IDX:MODEL_IDX + len(MODELS[opt.family])] = MODELS[opt.family]
    data[HOST_IDX:HOST_IDX + len(name)] = name
    data[NAME_IDX:NAME_IDX + len(name)] = name
    data[IPADDR_IDX:IPADDR_IDX + 4] = socket.inet_aton(opt.addr)
    struct.pack_into(">HH", data, SENS1_IDX, opt.sensor1, opt.sensor2)
    return bytes(data)


def discovery():
    raw = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_UDP)
    out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    out.bind((opt.addr, 0))
    while True:
        packet = raw.recv(65535)
        ihl = (packet[0] & 0x0F) * 4
        dst_port, length = struct.unpack(">2xHH", packet[ihl:ihl + 6])
        if dst_port == UDP_PORT and length - 8 == REQUEST_LEN:
            out.sendto(reply(), (socket.inet_ntoa(packet[12:16]), UDP_PORT))


def table():
    t = time.time()
    rows = [("name", opt.name)]
    rows += [("ch%d" % c, "%.1f" % (10 * c + 5 * math.sin(t / 20 + c) + random.uniform(-0.2, 0.2))) for c in (1, 2, 3)]
    with lock:
        rows += list(settings.items())
    return "<renesas_tla>\n" + "".join("<%s>%s</%s>\n" % (k, v, k) for k, v in rows) + "</renesas_tla>"


class Handler(BaseHTTPRequestHandler):
    def send(self, code, kind, body):
        body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/table.xml":
            self.send(200, "text/xml", table())
        elif self.path == "/" and opt.family == 2:
            rows = re.findall(r"<(\w+)>([^<]*)</\1>", table())
            cells = "".join("<tr><td>%s</td><td>%s</td></tr>" % row for row in rows)
            self.send(200, "text/html", '<html><head><meta http-equiv="refresh" content="5"></head>'
                      "<body><h1>%s</h1><table>%s</table></body></html>" % (opt.name, cells))
        else:
            self.send(404, "text/plain", "not found")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("iso-8859-1")
        found = re.search(r"<renesas_tla>\s*<(\w+)>([^<]*)</\1>\s*</renesas_tla>", body)
        if self.path != "/table.xml" or not found:
            return self.send(400, "text/plain", "bad request")
        with lock:
            settings[found.group(1)] = found.group(2)
        self.send(200, "text/plain", "OK")


threading.Thread(target=discovery, daemon=True).start()
ThreadingHTTPServer((opt.addr, 80), Handler).serve_forever()
