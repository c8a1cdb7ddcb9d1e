#!/usr/bin/env python3
"""Stand-in for the social server that the app talks to, which can't be had here.

A small working replacement, standard library only, state in memory: it serves the calls of
ApiService.kt (register, login, timeline, thread, upload, post) and the media URLs its objects name.

    python3 stubs/server.py [--host 127.0.0.1] [--port 8000] [--public-url URL] [--objects FILE]

Absolute URLs are built from --public-url (default http://localhost:<port>/), as a development
server reports them. --objects names a JSON list of extra objects (actors, kimi.* entries, any
type) that the timeline serves after the posts.
"""
import argparse, html, json, re, secrets, threading
from datetime import datetime, timezone
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

users, keys, posts, media, extras = {}, {}, [], [], []
lock = threading.Lock()
base = ''


def actor(name):
    user = users[name]
    return {'id': f'{base}users/{name}', 'type': 'Person', 'preferredUsername': name, 'name': user['display_name']}


def image(n):
    return {'id': f'{base}media/{n}', 'type': 'Image', 'mediaType': media[n][1], 'url': f'{base}media/{n}'}


def note(n):
    post = posts[n]
    obj = {'id': f'{base}posts/{n}', 'type': 'Note', 'attributedTo': actor(post['author']),
           'content': f'<p>{html.escape(post["content"])}</p>', 'published': post['published'],
           'attachment': [image(i) for i in post['attachments']],
           'replies': {'type': 'Collection', 'totalItems': sum(p['in_reply_to'] == n for p in posts)}}
    if post['in_reply_to'] is not None:
        obj['inReplyTo'] = f'{base}posts/{post["in_reply_to"]}'
    return obj


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind='application/json'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def user(self):
        auth = self.headers.get('Authorization', '')
        return keys.get(auth[7:]) if auth.startswith('Bearer ') else None

    def do_GET(self):
        path = self.path.split('?')[0]
        if m := re.fullmatch(r'/media/(\d+)', path):
            n = int(m[1])
            return self.answer(200, *media[n]) if n < len(media) else self.answer(404, {'error': 'no such media'})
        if not self.user():
            return self.answer(401, {'error': 'unauthorized'})
        with lock:
            if path == '/api/timeline':
                items = [note(n) for n in reversed(range(len(posts)))] + extras
                return self.answer(200, {'type': 'OrderedCollection', 'totalItems': len(items), 'orderedItems': items})
            if (m := re.fullmatch(r'/api/posts/(\d+)', path)) and int(m[1]) < len(posts):
                n = int(m[1])
                replies = [note(i) for i, p in enumerate(posts) if p['in_reply_to'] == n]
                return self.answer(200, {'post': note(n), 'replies': replies})
        self.answer(404, {'error': 'not found'})

    def do_POST(self):
        path = self.path.split('?')[0]
        with lock:
            if path in ('/api/register', '/api/login'):
                req = json.loads(self.body() or b'{}')
                name, password = req.get('username', '').strip(), req.get('password', '')
                if path == '/api/register':
                    if not name or not password:
                        return self.answer(400, {'error': 'username and password are required'})
                    if name in users:
                        return self.answer(409, {'error': 'username taken'})
                    users[name] = {'password': password, 'display_name': req.get('display_name') or name}
                elif name not in users or users[name]['password'] != password:
                    return self.answer(401, {'error': 'wrong username or password'})
                key = secrets.token_hex(16)
                keys[key] = name
                return self.answer(200, {'api_key': key, 'actor_url': actor(name)['id']})
            name = self.user()
            if not name:
                return self.answer(401, {'error': 'unauthorized'})
            if path == '/api/upload':
                form = BytesParser(policy=HTTP).parsebytes(
                    f'Content-Type: {self.headers["Content-Type"]}\r\n\r\n'.encode() + self.body())
                part = next((p for p in form.iter_parts() if p.get_param('name', header='content-disposition') == 'file'), None)
                if part is None:
                    return self.answer(400, {'error': 'multipart part "file" is required'})
                media.append((part.get_payload(decode=True), part.get_content_type()))
                return self.answer(200, image(len(media) - 1))
            if path == '/api/posts':
                req = json.loads(self.body() or b'{}')
                reply_to = req.get('in_reply_to')
                parent = next((n for n in range(len(posts)) if f'{base}posts/{n}' == reply_to), None)
                if reply_to is not None and parent is None:
                    return self.answer(404, {'error': 'in_reply_to names no post'})
                ids = [int(i) for i in req.get('attachment_ids') or [] if str(i).isdigit() and int(i) < len(media)]
                if len(ids) != len(req.get('attachment_ids') or []):
                    return self.answer(400, {'error': 'unknown attachment id'})
                posts.append({'author': name, 'content': req.get('content', ''), 'in_reply_to': parent,
                              'attachments': ids, 'published': datetime.now(timezone.utc).isoformat()})
                return self.answer(200, note(len(posts) - 1))
        self.answer(404, {'error': 'not found'})


if __name__ == '__main__':
    args = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    args.add_argument('--host', default='127.0.0.1')
    args.add_argument('--port', type=int, default=8000)
    args.add_argument('--public-url')
    args.add_argument('--objects')
    opts = args.parse_args()
    base = (opts.public_url or f'http://localhost:{opts.port}/').rstrip('/') + '/'
    if opts.objects:
        with open(opts.objects) as f:
            extras.extend(json.load(f))
    print(f'serving on {opts.host}:{opts.port}, public URL {base}', flush=True)
    ThreadingHTTPServer((opts.host, opts.port), Handler).serve_forever()
