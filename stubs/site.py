#!/usr/bin/env python3
"""Stand-in for the app's site, which can't be had here: site.example, www.site.example and
audio-portal.example over HTTPS on 127.0.0.1:443, with a certificate made at start for those names
(and a trust store for the JVM beside it). Every answer is computed from the request and the data
in stubs/site.json: config, shelter rooms and pages, images of the asked size, silent MP3 audio as
long as each track, the playback gate, related tracks, a listing, artist and track pages, the session
route.

Usage: site.py FOLDER (where the certificate and trust.p12 are written)."""
import json
import os
import re
import ssl
import struct
import subprocess
import sys
import threading
import zlib
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'site.json'), encoding='utf-8'))
NAMES = ['site.example', 'www.site.example', 'audio-portal.example']
SITE, PORTAL, UPLOADS = 'https://site.example', 'https://audio-portal.example', 'https://www.site.example/wp-content/uploads/'
TRACKS = {track['id']: track for track in DATA['tracks']}
ROOM_OF = {track: room for room in DATA['rooms'] for track in room['tracks']}
serial = iter(range(1, 1 << 62))
serial_lock = threading.Lock()


def certificate(folder):
    os.makedirs(folder, exist_ok=True)
    key, cert, store = (os.path.join(folder, name) for name in ('key.pem', 'cert.pem', 'trust.p12'))
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-subj', '/CN=site.example',
                    '-addext', 'subjectAltName=' + ','.join('DNS:' + name for name in NAMES), '-keyout', key, '-out', cert],
                   check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'site', '-file', cert, '-keystore', store,
                    '-storetype', 'PKCS12', '-storepass', 'stand-in'], check=True, capture_output=True)
    return cert, key


def png(width, height, name):
    """A solid image of the asked size, its colour from the name, stamped with the request's serial."""
    colour = bytes(zlib.crc32(name.encode()).to_bytes(4, 'big')[:3])
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with serial_lock:
        number = next(serial)
    rows = (b'\0' + colour * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'tEXt', b'Serial\0%d' % number) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def mp3(seconds, kbps):
    """Silent MPEG-1 layer III frames (44.1 kHz, mono) for the given length."""
    index = {32: 1, 64: 5, 128: 9, 192: 11, 256: 13, 320: 14}[kbps]
    frames, size, out = -(-seconds * 44100 // 1152), 144000 * kbps // 44100, bytearray()
    for frame in range(frames):
        padding = (frame + 1) * 144000 * kbps // 44100 - frame * 144000 * kbps // 44100 - size
        out += bytes([0xFF, 0xFB, index << 4 | padding << 1, 0xC4]) + bytes(size + padding - 4)
    return bytes(out)


def member(cookie):
    return DATA['member_cookie'] in [part.strip() for part in (cookie or '').split(';')]


def page_track(track):
    """A track as the site's pages hand it to the app, with its stream addresses."""
    qualities = {}
    for key, quality in track['qualities'].items():
        url = (f'{SITE}/?mi_playback_stream=1&track={track["id"]}&quality={key}' if track.get('gate')
               else f'{SITE}/audio/{track["id"]}-{key}.mp3')
        qualities[key] = {'available': True, 'locked': bool(quality.get('locked')), 'url': url}
    answer = {'id': track['id'], 'title': track['title'], 'artist': DATA['artists'][track['artist']],
              'thumbnail_url': UPLOADS + track['thumbnail'] if track['thumbnail'] else '',
              'artwork_url': UPLOADS + track['artwork'], 'mi_playback': {'qualities': qualities}}
    if track['id'] in ROOM_OF:
        answer['shelter_room'] = ROOM_OF[track['id']]['id']
    return answer


def locked(room, cookie):
    return room['access'] == 'vip' and not member(cookie)


def room_card(room, cookie):
    return {'id': room['id'], 'title': room['title'], 'tagline': room['tagline'], 'accent': room['accent'],
            'artwork_url': UPLOADS + room['image'], 'url': f'{PORTAL}/panahgah/{room["slug"]}/',
            'locked': locked(room, cookie)}


def room_data(room, cookie):
    closed = locked(room, cookie)
    return {'id': room['id'], 'title': room['title'], 'access': room['access'], 'poster': UPLOADS + room['image'],
            'locked': closed, 'member_full_playback': member(cookie), 'preview_seconds': DATA['preview_seconds'],
            'tracks': [] if closed else [page_track(TRACKS[track]) for track in room['tracks']]}


class Site(BaseHTTPRequestHandler):
    def send(self, status, body, kind='application/json; charset=UTF-8', headers=()):
        if not isinstance(body, bytes):
            body = (json.dumps(body) if kind.startswith('application/json') else body).encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def html(self, body, status=200):
        self.send(status, f'<!doctype html><html><body>{body}</body></html>', 'text/html; charset=UTF-8')

    def redirect(self, location):
        self.send(302, b'', 'text/plain', [('Location', location)])

    def do_GET(self):
        url = urlsplit(self.path)
        host, path, query = (self.headers.get('Host') or '').split(':')[0], url.path, parse_qs(url.query)
        cookie = self.headers.get('Cookie')
        one = lambda name: query.get(name, [''])[0]
        if path.startswith('/wp-content/uploads/'):
            return self.upload(path[len('/wp-content/uploads/'):], one)
        if host == 'audio-portal.example':
            return self.portal(path)
        if path == '/' and one('mi_playback_stream') == '1':
            # The gate lets members through to the track's audio.
            if not member(cookie):
                return self.send(403, {'code': 'mi_playback_denied', 'message': 'Members only.'})
            return self.redirect(f'{SITE}/audio/{one("track")}-{one("quality")}.mp3')
        if path == '/' and one('post_type') == 'station' and one('p').isdigit() and int(one('p')) in TRACKS:
            track = TRACKS[int(one('p'))]
            return self.html(f'<h1>{escape(track["title"])}</h1><p>{escape(DATA["artists"][track["artist"]])}</p>')
        if path == '/':
            return self.html('<h1>QuateNex</h1>')
        found = re.fullmatch(r'/audio/(\d+)-(\w+)\.mp3', path)
        if found:
            return self.audio(int(found[1]), found[2])
        found = re.fullmatch(r'/artist/([\w%-]+)/', path)
        if found and found[1] in DATA['artists']:
            items = ''.join(f'<li>{escape(t["title"])}</li>' for t in DATA['tracks'] if t['artist'] == found[1])
            return self.html(f'<h1>{escape(DATA["artists"][found[1]])}</h1><ul>{items}</ul>')
        if path == '/wp-json/mi-app/v1/rooms':
            return self.send(200, {'rooms': [room_card(room, cookie) for room in DATA['rooms']]})
        found = re.fullmatch(r'/wp-json/mi-app/v1/room/(\d+)', path)
        if found:
            room = next((room for room in DATA['rooms'] if room['id'] == int(found[1])), None)
            if room is None:
                return self.send(404, {'code': 'mi_room_missing', 'message': 'Room not found.'})
            return self.send(200, room_data(room, cookie))
        if path == '/wp-json/mi-app/v1/related':
            # Another track of the same artist, outside the excluded ids and rooms closed to this caller.
            excluded = {int(part) for part in one('exclude').split(',') if part.isdigit()}
            current = TRACKS.get(int(one('track') or 0))
            related = next((page_track(t) for t in DATA['tracks'] if current and t['artist'] == current['artist']
                            and t['id'] not in excluded and t['id'] != current['id']
                            and not (t['id'] in ROOM_OF and locked(ROOM_OF[t['id']], cookie))), None)
            return self.send(200, {'track': related})
        if path == '/wp-json/wp/v2/station':
            page, size = int(one('page') or 1), int(one('per_page') or 10)
            pages = -(-len(DATA['tracks']) // size)
            return self.send(200, [page_track(t) for t in DATA['tracks'][(page - 1) * size:page * size]],
                             headers=[('X-WP-Total', str(len(DATA['tracks']))), ('X-WP-TotalPages', str(pages))])
        if path.startswith('/wp-json/'):
            return self.send(404, {'code': 'rest_no_route', 'message': 'No route was found matching the URL and request method.'})
        self.send(404, 'Not found', 'text/plain')

    def portal(self, path):
        if path == '/wp-json/mi-app/v1/config':
            return self.send(200, DATA['config'], headers=[('Cache-Control', 'no-cache')])
        if path == '/panahgah/':
            video = DATA['home_video']
            cards = ''.join(
                f'<a class="mi-shelter-hub-card{" is-vip-only" if room["access"] == "vip" else ""}" data-room-id="{room["id"]}"'
                f' href="{PORTAL}/panahgah/{room["slug"]}/" data-card-image="{UPLOADS}{room["image"]}"'
                f' data-card-accent="{room["accent"]}"><strong>{escape(room["title"])}</strong>'
                f'<small>{room["tagline"]}</small></a>' for room in DATA['rooms'])
            return self.html(f'<video class="mi-home-video" data-mi-home-video poster="{UPLOADS}{video["poster"]}"'
                             f' data-mobile-src="{UPLOADS}{video["mobile"]}" data-desktop-src="{UPLOADS}{video["desktop"]}"'
                             f' muted loop></video><nav>{cards}</nav>')
        room = next((room for room in DATA['rooms'] if path == f'/panahgah/{room["slug"]}/'), None)
        if room is None:
            return self.html('<h1>Not found</h1>', 404)
        published = json.dumps([dict(room_data(room, None), locked=False, tracks=[page_track(TRACKS[t]) for t in room['tracks']])])
        self.html(f'<h1>{escape(room["title"])}</h1><script id="mi-shelter-room-data" type="application/json">{published}</script>'
                  f'<script>var MIShelter = {{"previewSeconds": {DATA["preview_seconds"]}}};</script>')

    def upload(self, name, one):
        found = re.fullmatch(r'redirect/([\w.-]+)/(.+)', name)
        if found:
            return self.redirect(f'https://{found[1]}/wp-content/uploads/{found[2]}')
        found = re.fullmatch(r'[\w-]+-(\d{1,4})x(\d{1,4})\.png', name)
        if not found or not 0 < int(found[1]) * int(found[2]) <= 4_000_000:
            return self.send(404, 'Not found', 'text/plain')
        # The request picks the caching headers: ?cache=, ?vary= and ?cookie=.
        headers = [(header, one(key)) for key, header in (('cache', 'Cache-Control'), ('vary', 'Vary'), ('cookie', 'Set-Cookie')) if one(key)]
        self.send(200, png(int(found[1]), int(found[2]), name), 'image/png', headers)

    def audio(self, track_id, key):
        track = TRACKS.get(track_id)
        quality = track and track['qualities'].get(key)
        if quality is None or quality.get('locked'):
            return self.send(404, 'Not found', 'text/plain')
        body = mp3(quality.get('seconds', track['seconds']), {'128': 128, '320': 320, 'flac': 256}[key])
        ranged = re.fullmatch(r'bytes=(\d+)-(\d*)', self.headers.get('Range') or '')
        if not ranged:
            return self.send(200, body, 'audio/mpeg', [('Accept-Ranges', 'bytes')])
        start, end = int(ranged[1]), min(int(ranged[2] or len(body) - 1), len(body) - 1)
        if start >= len(body):
            return self.send(416, b'', 'audio/mpeg', [('Content-Range', f'bytes */{len(body)}')])
        self.send(206, body[start:end + 1], 'audio/mpeg', [('Content-Range', f'bytes {start}-{end}/{len(body)}')])

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if self.path == '/wp-admin/admin-ajax.php?action=mi_app_session':
            return self.send(200, {'member': member(self.headers.get('Cookie')), 'received': len(body),
                                   'type': self.headers.get('Content-Type'), 'nonce': self.headers.get('X-WP-Nonce')})
        self.send(405, {'code': 'rest_no_route', 'message': 'No route was found matching the URL and request method.'})

    do_HEAD = do_GET

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', 443), Site)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*certificate(sys.argv[1]))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('site stand-in on https://127.0.0.1:443', flush=True)
    server.serve_forever()
