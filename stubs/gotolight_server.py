# A stand-in for the GotoLight server, which drives LED controllers and lidars in a warehouse.
# This is NOT the real server: it answers the calls of connector/ConnectorAPI from state kept in
# memory (see shared/SERVER.md), and light commands are only recorded, never sent to hardware.
#
# Usage: python3 stubs/gotolight_server.py --port PORT [--data FILE] [--downloads DIR]

import argparse
import base64
import binascii
import fnmatch
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

EMPTY_STATE = {
    "Stockrooms": [], "Areas": [], "Positions": [], "LedIssues": [],
    "BusControllers": [], "LidarsTouched": [], "Lit": [], "Commands": [],
}
DEFAULT_USERS = {"admin": {"Password": "admin", "Roles": ["admin"]}}

state = {}
lock = threading.Lock()
downloads_dir = None
EVENTS = {}


def event(*names):
    """Registers a handler(params, user) for the named events; params["Event"] is the event name.
    A bool answer becomes {"Result": "OK"} or {"Result": "ERROR"}."""
    def register(handler):
        for name in names:
            EVENTS[name] = handler
        return handler
    return register


def load_state(path):
    """A data file without Users keeps the default user admin/admin."""
    data = {}
    if path:
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
    loaded = {key: data.get(key) or type(empty)() for key, empty in EMPTY_STATE.items()}
    loaded["Users"] = data.get("Users") or DEFAULT_USERS
    return loaded


# Helpers

def to_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None

def next_id(items, field):
    return max((item[field] for item in items), default=0) + 1

def stockroom_of(params):
    """A missing, null or empty StockroomName means the first stockroom ("" while there is none)."""
    if params.get("StockroomName"):
        return params["StockroomName"]
    return state["Stockrooms"][0]["Name"] if state["Stockrooms"] else ""

def find_stockroom(name):
    return next((s for s in state["Stockrooms"] if name and s["Name"] == name), None)

def find_area(area_id):
    area_id = to_int(area_id)
    return next((a for a in state["Areas"] if a["AreaID"] == area_id), None)

def is_position_of(position, key, stockroom):
    return position["Key"] == key and position["StockroomName"] == stockroom

def positions_of_key(params):
    key, stockroom = params.get("Key"), stockroom_of(params)
    return [p for p in state["Positions"] if is_position_of(p, key, stockroom)]

def with_area_label(position):
    area = find_area(position["AreaID"])
    return dict(position, AreaLabel=area["Label"] if area else None)

def remove_lit(params, fields):
    """Removes the Lit records matching every one of these fields that the request carries."""
    wanted = {f: params[f] for f in fields if f in params}
    for f in ("AreaID", "Pixel"):
        if f in wanted:
            wanted[f] = to_int(wanted[f])
    state["Lit"] = [r for r in state["Lit"] if any(r.get(f) != v for f, v in wanted.items())]

def record_command(params):
    """Records the call with its parameters, the Owner aside."""
    rest = {k: v for k, v in params.items() if k not in ("Owner", "Event")}
    state["Commands"].append(dict({"Event": params["Event"]}, **rest))


# Plain reads

EVENTS.update({
    "CheckConnectivity": lambda params, user: True,
    "GetRoles": lambda params, user: state["Users"][user].get("Roles") or [],
    "GetPositionsToFix": lambda params, user: state["LedIssues"],
    "LastLidarsTouched": lambda params, user: state["LidarsTouched"],
})


# Stockrooms and bus controllers

@event("GetStockrooms")
def get_stockrooms(params, user):
    return [dict(s, BC=s.get("BC") or []) for s in state["Stockrooms"]]

@event("AddStockroom")
def add_stockroom(params, user):
    name = params.get("Name")
    if not name or find_stockroom(name):
        return False
    state["Stockrooms"].append(
        {"StockroomID": next_id(state["Stockrooms"], "StockroomID"), "Name": name, "BC": []})
    return True

@event("RemoveStockroom")
def remove_stockroom(params, user):
    name = params.get("Name")
    stockroom = find_stockroom(name)
    if not stockroom:
        return False
    state["Stockrooms"].remove(stockroom)
    state["Areas"] = [a for a in state["Areas"] if a["StockroomName"] != name]
    state["Positions"] = [p for p in state["Positions"] if p["StockroomName"] != name]
    return True

@event("RenameStockroom")
def rename_stockroom(params, user):
    former, new = params.get("FormerName"), params.get("NewName")
    stockroom = find_stockroom(former)
    if not stockroom or not new or find_stockroom(new):
        return False
    stockroom["Name"] = new
    for item in state["Areas"] + state["Positions"]:
        if item["StockroomName"] == former:
            item["StockroomName"] = new
    return True

@event("AssignBCToStockroom")
def assign_bc_to_stockroom(params, user):
    stockroom, mac = find_stockroom(stockroom_of(params)), params.get("BCMacAddress")
    if not stockroom or not mac:
        return False
    for other in state["Stockrooms"]:
        other["BC"] = [bc for bc in other.get("BC") or [] if bc != mac]
    stockroom["BC"].append(mac)
    return True

@event("GetStatus")
def get_status(params, user):
    return [dict(bc, CreationTime=None if bc.get("CreationTime") is None
                 else "/Date(%d+0000)/" % bc["CreationTime"]) for bc in state["BusControllers"]]


# Areas

@event("GetAreas")
def get_areas(params, user):
    stockroom = stockroom_of(params)
    return [dict(a, Content=a.get("Content") or []) for a in state["Areas"]
            if a["StockroomName"] == stockroom]

@event("AddArea")
def add_area(params, user):
    name, stockroom = params.get("Name"), stockroom_of(params)
    known = find_stockroom(stockroom) or (stockroom == "" and not state["Stockrooms"])
    taken = any(a["Label"] == name and a["StockroomName"] == stockroom for a in state["Areas"])
    if not name or not known or taken:
        return False
    state["Areas"].append({"AreaID": next_id(state["Areas"], "AreaID"), "StockroomName": stockroom,
                           "Label": name, "NumberOfPixels": 0, "Content": []})
    return True

@event("RemoveArea")
def remove_area(params, user):
    area = find_area(params.get("ID"))
    if not area:
        return False
    state["Areas"].remove(area)
    return True

@event("SaveArea")
def save_area(params, user):
    sent = params.get("Area") or {}
    area = find_area(sent.get("AreaID"))
    if not area or not sent.get("Label"):
        return False
    content = []
    for c in sent.get("Content") or []:
        c = dict(c, AreaID=area["AreaID"])
        for f in ("ID", "Pos", "PixelStart", "PixelStop"):
            c[f] = to_int(c.get(f)) or 0
        content.append(c)
    area["Label"], area["Content"] = sent["Label"], content
    area["NumberOfPixels"] = sum(c["PixelStop"] - c["PixelStart"] + 1 for c in content)
    return True


# Positions

@event("GetAllPositions")
def get_all_positions(params, user):
    stockroom = stockroom_of(params)
    return [with_area_label(p) for p in state["Positions"] if p["StockroomName"] == stockroom]

@event("GetPositions")
def get_positions(params, user):
    return [with_area_label(p) for p in positions_of_key(params)]

@event("SetPosition")
def set_position(params, user):
    area, key, stockroom = find_area(params.get("AreaID")), params.get("Key"), stockroom_of(params)
    if not area or not key:
        return False
    if params.get("Overwrite"):
        state["Positions"] = [p for p in state["Positions"] if not is_position_of(p, key, stockroom)]
    state["Positions"].append({
        "ID": next_id(state["Positions"], "ID"), "Key": key, "Label": key,
        "Pixel": to_int(params.get("Pixel")) or 0, "Width": to_int(params.get("Width")) or 0,
        "AreaID": area["AreaID"], "StockroomName": stockroom})
    return True

@event("RemovePosition")
def remove_position(params, user):
    doomed = positions_of_key(params)
    state["Positions"] = [p for p in state["Positions"] if p not in doomed]
    return bool(doomed)


# Light commands: only recorded in Lit

def lit_record(params, position=None):
    record = {"Event": params["Event"]}
    for f in ("Key", "AreaID", "LCAddress", "Color", "Pixel", "Width", "Blink", "Persistant",
              "Unreliable"):
        if position and f in ("Key", "AreaID", "Pixel", "Width"):
            record[f] = position[f]
        elif f in params:
            record[f] = to_int(params[f]) if f in ("AreaID", "Pixel", "Width") else params[f]
    state["Lit"].append(record)

@event("Show")
def show(params, user):
    positions = positions_of_key(params)
    for p in positions:
        lit_record(params, p)
    return [with_area_label(p) for p in positions]

@event("Hide")
def hide(params, user):
    if not positions_of_key(params):
        return False
    remove_lit(params, ("Key", "Color"))
    return True

@event("ShowAllPositionsOfArea")
def show_all_positions_of_area(params, user):
    area = find_area(params.get("AreaID"))
    if not area:
        return False
    for p in state["Positions"]:
        if p["AreaID"] == area["AreaID"]:
            lit_record(params, p)
    return True

@event("ShowOnArea", "ShowOnLedController")
def show_on(params, user):
    if params["Event"] == "ShowOnArea" and not find_area(params.get("AreaID")):
        return False
    lit_record(params)
    return True

@event("HideColor", "HideColorOnArea", "HideOnArea", "HideOnLedController")
def hide_matching(params, user):
    remove_lit(params, ("AreaID", "LCAddress", "Color", "Pixel"))
    return True

@event("AllOff")
def all_off(params, user):
    state["Lit"] = []
    record_command(params)
    return True


# Maintenance

@event("ShowArea", "TestLC", "TestLCOutputs", "VersionLC")
def maintenance(params, user):
    if params["Event"] == "ShowArea" and not find_area(params.get("AreaID")):
        return False
    record_command(params)
    return True

@event("ReplaceLC")
def replace_lc(params, user):
    old, new = params.get("OldLCAddress"), params.get("NewLCAddress")
    contents = [c for a in state["Areas"] for c in a.get("Content") or [] if c.get("LCAddress") == old]
    if not old or not new or not contents:
        return False
    for c in contents:
        c["LCAddress"] = new
    record_command(params)
    return True

@event("SetOrUpdatePositionsToFix")
def set_or_update_positions_to_fix(params, user):
    issue = params.get("LedIssue") or {}
    key = issue.get("PositionKey")
    if not key:
        return False
    state["LedIssues"] = [i for i in state["LedIssues"] if i["PositionKey"] != key]
    state["LedIssues"].append(
        {"PositionKey": key, "Reason": to_int(issue.get("Reason")) or 0, "Note": issue.get("Note")})
    return True

@event("RemovePositionToFix")
def remove_position_to_fix(params, user):
    doomed = [i for i in state["LedIssues"] if i["PositionKey"] == params.get("PositionKey")]
    state["LedIssues"] = [i for i in state["LedIssues"] if i not in doomed]
    return bool(doomed)

@event("GetDownloadFileList")
def get_download_file_list(params, user):
    if not downloads_dir or not os.path.isdir(downloads_dir):
        return []
    pattern = params.get("Pattern") or "*"
    return sorted(n for n in os.listdir(downloads_dir) if fnmatch.fnmatch(n, pattern)
                  and os.path.isfile(os.path.join(downloads_dir, n)))


# HTTP

class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def send(self, status, body=b"", content_type="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        if status == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="GotoLight"')
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value):
        self.send(200, json.dumps(value).encode("utf-8"))

    def authenticated_user(self):
        """Whitespace in the encoded credentials is dropped before decoding."""
        scheme, _, encoded = self.headers.get("Authorization", "").partition(" ")
        try:
            decoded = base64.b64decode("".join(encoded.split())).decode("utf-8")
        except (binascii.Error, UnicodeDecodeError):
            return None
        name, _, password = decoded.partition(":")
        user = state["Users"].get(name)
        ok = scheme == "Basic" and user and user.get("Password") == password
        return name if ok else None

    def do_GET(self):
        if self.path == "/stub/state":
            with lock:
                return self.send_json(state)
        prefix = "/Download/"
        name = os.path.basename(self.path[len(prefix):])
        path = os.path.join(downloads_dir, name) if downloads_dir else None
        if not self.path.startswith(prefix) or not path or not os.path.isfile(path):
            return self.send(404)
        with open(path, "rb") as f:
            self.send(200, f.read(), "application/octet-stream")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        prefix = "/json/oneway/"
        name = self.path[len(prefix):] if self.path.startswith(prefix) else None
        with lock:
            user = self.authenticated_user()
            if not user:
                return self.send(401)
            if name not in EVENTS:
                return self.send(404)
            params = json.loads(body or b"{}")
            result = EVENTS[name](dict(params, Event=name), user)
            if isinstance(result, bool):
                result = {"Result": "OK" if result else "ERROR"}
            self.send_json(result)


def main():
    global state, downloads_dir
    parser = argparse.ArgumentParser(description="Stand-in for the GotoLight server.")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--data")
    parser.add_argument("--downloads")
    args = parser.parse_args()
    state, downloads_dir = load_state(args.data), args.downloads
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
