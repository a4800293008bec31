// Stand-in server for local runs and tests of the chat app, all on one port of this machine:
//  - the Firebase realtime database, served by npm firebase-server (websocket, namespace localhost:PORT);
//  - a stand-in for the Facebook-token sign-in exchange:
//      GET /v2/<ns>/auth/facebook/token?access_token=fbstub-<userId>-<digits>  ->  {"token": <JWT>}
//  - a stand-in for the ImageShack upload API:
//      POST /upload (multipart, one file part)  ->  {"links":{"image_link":"http://localhost:PORT/img/<name>"}}
//      GET /img/<name>  ->  the stored file
//  - the database's rules, set as Firebase's REST API sets them:
//      PUT /.settings/rules.json {"rules": {...}}
// Usage: node stubs/server.js [port]   (default 9005; install with `npm ci` in stubs/)
'use strict';

const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const FirebaseServer = require('firebase-server');

const port = parseInt(process.argv[2] || '9005', 10);
const uploadDir = path.join(os.tmpdir(), 'chatshqip-uploads');
fs.mkdirSync(uploadDir, { recursive: true });

const JWT_SECRET = 'chatshqip-stub-secret'; // firebase-server checks no signature; any secret does
const FB_TOKEN = /^fbstub-([A-Za-z0-9]+)-\d+$/; // tokens issued by the Facebook SDK stand-in
const TYPES = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif' };

function sendJson(res, status, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function notFound(res) {
  res.writeHead(404, { 'Content-Type': 'text/plain' });
  res.end('not found');
}

// HS256 JWT in the shape the Firebase 2.x client expects from its auth server.
function makeJwt(uid) {
  const now = Math.floor(Date.now() / 1000);
  const enc = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const head = enc({ alg: 'HS256', typ: 'JWT' });
  const body = enc({ v: 0, iat: now, exp: now + 86400, d: { uid: uid, provider: 'facebook' } });
  const sig = crypto.createHmac('sha256', JWT_SECRET).update(head + '.' + body).digest('base64url');
  return head + '.' + body + '.' + sig;
}

// The first part of a multipart body that has a filename: { filename, data } or null.
function firstFilePart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(contentType || '');
  if (!m) return null;
  const delim = Buffer.from('--' + (m[1] || m[2]));
  let pos = buf.indexOf(delim);
  while (pos !== -1) {
    const start = pos + delim.length + 2; // skip the CRLF after the boundary line
    const next = buf.indexOf(delim, start);
    if (next === -1) return null; // closing boundary reached (or body cut short)
    const headEnd = buf.indexOf('\r\n\r\n', start);
    if (headEnd !== -1 && headEnd < next) {
      const headers = buf.slice(start, headEnd).toString('utf8');
      const fn = /filename="([^"]*)"/i.exec(headers);
      if (fn) return { filename: fn[1], data: buf.slice(headEnd + 4, next - 2) }; // drop CRLF before boundary
    }
    pos = next;
  }
  return null;
}

function handleUpload(req, res) {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const part = firstFilePart(Buffer.concat(chunks), req.headers['content-type']);
    if (!part) return sendJson(res, 400, { error: 'no file' });
    let ext = path.extname(part.filename).toLowerCase();
    if (!/^\.[a-z0-9]{1,10}$/.test(ext)) ext = '';
    const name = crypto.randomUUID() + ext;
    fs.writeFile(path.join(uploadDir, name), part.data, (err) => {
      if (err) return sendJson(res, 500, { error: 'store failed' });
      sendJson(res, 200, { links: { image_link: 'http://localhost:' + port + '/img/' + name } });
    });
  });
}

function handleImage(res, name) {
  if (!name || name.includes('/') || name.includes('..')) return notFound(res);
  fs.readFile(path.join(uploadDir, name), (err, data) => {
    if (err) return notFound(res);
    const type = TYPES[path.extname(name).toLowerCase()] || 'application/octet-stream';
    res.writeHead(200, { 'Content-Type': type, 'Content-Length': data.length });
    res.end(data);
  });
}

let database; // the FirebaseServer, once the port listens

function handler(req, res) {
  const url = new URL(req.url, 'http://localhost');
  if (req.method === 'PUT' && url.pathname === '/.settings/rules.json') {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      database.setRules(JSON.parse(Buffer.concat(chunks).toString('utf8')));
      sendJson(res, 200, { status: 'ok' });
    });
    return;
  }
  if (req.method === 'GET' && /^\/v2\/[^/]+\/auth\/facebook\/token$/.test(url.pathname)) {
    const m = FB_TOKEN.exec(url.searchParams.get('access_token') || '');
    if (m) return sendJson(res, 200, { token: makeJwt('facebook:' + m[1]) });
    // The Firebase client parses the body whatever the status; 200 with an error object is enough.
    return sendJson(res, 200, { error: { code: 'INVALID_CREDENTIALS', message: 'Invalid Facebook access token.' } });
  }
  if (req.method === 'POST' && url.pathname === '/upload') return handleUpload(req, res);
  if (req.method === 'GET' && url.pathname.startsWith('/img/')) {
    let name;
    try { name = decodeURIComponent(url.pathname.slice('/img/'.length)); } catch (e) { return notFound(res); }
    return handleImage(res, name);
  }
  notFound(res);
}

const httpServer = http.createServer(handler);
httpServer.on('error', (err) => {
  console.error('stub server: ' + err.message);
  process.exit(1);
});
// No host given: listens on all addresses, so both 127.0.0.1 and ::1 (whatever "localhost" means) connect.
httpServer.listen(port, () => {
  // The database shares the port: firebase-server takes the websocket upgrades of httpServer.
  database = new FirebaseServer({ server: httpServer }, 'localhost:' + port);
  console.log('stub server listening on ' + port);
});
