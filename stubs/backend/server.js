// Stand-in backend: a plain stand-in of the screens' server for local runs and tests, not the real one.
// https (443): the app's API for any Host; http (80): CDN files and the operator's /admin calls;
// https (8388): Socket.IO, where each screen joins the room named by its deviceCode.
'use strict';

const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const { Server } = require('socket.io');
const QRCode = require('qrcode');

const env = process.env;
const tls = {
    key: fs.readFileSync(env.TPLAYER_TLS_KEY || path.join(__dirname, '../../target/backend/key.pem')),
    cert: fs.readFileSync(env.TPLAYER_TLS_CERT || path.join(__dirname, '../../target/backend/cert.pem')),
};
const HTTPS_PORT = parseInt(env.TPLAYER_HTTPS_PORT || '443', 10);
const HTTP_PORT = parseInt(env.TPLAYER_HTTP_PORT || '80', 10);
const IO_PORT = parseInt(env.TPLAYER_IO_PORT || '8388', 10);
const FILES = path.resolve(env.TPLAYER_FILES || path.join(__dirname, 'files'));
const DEFAULT_NOTICE = '欢迎使用门店投屏';
const POLICY = '<h1>隐私政策</h1><p>本服务仅为播放您绑定的节目而保存屏幕的硬件编号和分辨率。'
    + '这些信息不会提供给任何第三方，解绑后即不再使用。</p>';
const TYPES = {
    '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif',
    '.webp': 'image/webp', '.mp4': 'video/mp4', '.m3u8': 'application/vnd.apple.mpegurl',
    '.ts': 'video/mp2t', '.html': 'text/html; charset=utf-8', '.json': 'application/json',
    '.txt': 'text/plain; charset=utf-8', '.zip': 'application/zip',
};

let state;
function reset() {
    state = { screens: {}, counter: 0, notice: DEFAULT_NOTICE, throbs: [], logs: [], crashes: [], requests: [] };
}
reset();

function screen(hwCode) {
    if (!state.screens[hwCode]) {
        state.screens[hwCode] = {
            bound: false, playlist: {}, svip: false, vip: false,
            screenUniqueId: 'S' + (++state.counter), width: null, height: null,
        };
    }
    return state.screens[hwCode];
}

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
        req.on('error', reject);
    });
}

function json(res, status, obj) {
    const body = Buffer.from(JSON.stringify(obj));
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length });
    res.end(body);
}

function logLine(label, req, res) {
    res.on('finish', () => {
        console.log(`${new Date().toISOString()} ${label} ${req.method} ${req.headers.host || '-'}${req.url} -> ${res.statusCode}`);
    });
}

// ---- API (https 443) ----
const routes = {
    '/mapi/touping/loginByhwCode': (f) => {
        const s = f.hwCode && state.screens[f.hwCode];
        return s && s.bound ? { code: 1, params: f.hwCode } : { code: 0, msg: 'not bound' };
    },
    '/mapi/touping/getPlayList': (f) => {
        const s = f.hwCode && state.screens[f.hwCode];
        return s && s.bound ? { code: 1, hwCode: f.hwCode, params: JSON.stringify(s.playlist) } : { code: 0, msg: 'unknown token' };
    },
    '/mapi/touping/getScreenInfo': (f) => {
        if (!f.hwCode) return { code: 0, msg: 'no hwCode' };
        const s = screen(f.hwCode);
        return { code: 1, params: { screenUniqueId: s.screenUniqueId, userUnique: 'U' + f.hwCode, userSvip: s.svip, userVip: s.vip } };
    },
    '/mapi/touping/unbind': (f) => {
        if (!f.hwCode) return { code: 0, msg: 'no hwCode' };
        screen(f.hwCode).bound = false;
        return { code: 1 };
    },
    '/mapi/touping/updateResolution': (f) => {
        if (!f.hwCode) return { code: 0, msg: 'no hwCode' };
        const s = screen(f.hwCode);
        s.width = Number(f.width);
        s.height = Number(f.height);
        return { code: 1 };
    },
    '/mapi/article/list': () => ({ code: 1, params: { records: state.notice ? [{ title: state.notice }] : [] } }),
    '/mapi/article/read': () => ({ code: 1, params: { content: POLICY } }),
    '/mapi/ops/appCrash': (f) => {
        state.crashes.push(Object.assign({ time: new Date().toISOString() }, f));
        return { code: 1 };
    },
};

async function api(req, res) {
    logLine('api', req, res);
    const url = new URL(req.url, 'https://localhost');
    const form = Object.fromEntries(url.searchParams);
    const body = await readBody(req);
    if ((req.headers['content-type'] || '').startsWith('application/x-www-form-urlencoded')) {
        Object.assign(form, Object.fromEntries(new URLSearchParams(body)));
    }
    state.requests.push({ method: req.method, host: req.headers.host || '', path: url.pathname, form });
    if (url.pathname === '/mapi/touping/getQRCode') {
        if (form.hwCode) screen(form.hwCode);
        const png = await QRCode.toBuffer('https://www.player-service.example/bind?hwCode=' + encodeURIComponent(form.hwCode || ''), { type: 'png' });
        res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': png.length });
        return res.end(png);
    }
    const route = routes[url.pathname];
    if (!route) return json(res, 404, { code: 0 });
    json(res, 200, route(form));
}

// ---- CDN (http 80, everything but /admin/) ----
function cdn(req, res, url) {
    state.requests.push({ method: req.method, host: req.headers.host || '', path: url.pathname, form: Object.fromEntries(url.searchParams) });
    let file;
    try {
        file = path.join(FILES, path.normalize(decodeURIComponent(url.pathname)));
    } catch (e) {
        return json(res, 400, { code: 0 });
    }
    if (!file.startsWith(FILES + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
        return json(res, 404, { code: 0 });
    }
    const size = fs.statSync(file).size;
    const headers = { 'Content-Type': TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream', 'Accept-Ranges': 'bytes' };
    let start = 0;
    let end = size - 1;
    let status = 200;
    const m = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
    if (m && (m[1] || m[2])) {
        if (m[1]) {
            start = parseInt(m[1], 10);
            if (m[2]) end = Math.min(parseInt(m[2], 10), size - 1);
        } else {
            start = Math.max(0, size - parseInt(m[2], 10));
        }
        if (start > end || start >= size) {
            res.writeHead(416, { 'Content-Range': `bytes */${size}` });
            return res.end();
        }
        status = 206;
        headers['Content-Range'] = `bytes ${start}-${end}/${size}`;
    }
    headers['Content-Length'] = end - start + 1;
    res.writeHead(status, headers);
    if (req.method === 'HEAD' || size === 0) return res.end();
    fs.createReadStream(file, { start, end }).pipe(res);
}

// ---- Socket.IO (https 8388) ----
const ioServer = https.createServer(tls);
const io = new Server(ioServer);
io.on('connection', (socket) => {
    const deviceCode = String(socket.handshake.query.deviceCode || '');
    socket.data.deviceCode = deviceCode;
    socket.join(deviceCode);
    console.log(`${new Date().toISOString()} io connect deviceCode=${deviceCode} id=${socket.id}`);
    socket.on('THROB', (arg) => state.throbs.push({ deviceCode, time: new Date().toISOString(), data: arg }));
    socket.on('ANDROID_LOGS', (arg) => state.logs.push({ deviceCode, time: new Date().toISOString(), data: arg }));
    socket.on('disconnect', (reason) => console.log(`${new Date().toISOString()} io disconnect deviceCode=${deviceCode} ${reason}`));
});

function push(hwCode, type, param) {
    const room = io.sockets.adapter.rooms.get(hwCode);
    io.to(hwCode).emit('TOUPING', { type: String(type), param: String(param ?? '') });
    return room ? room.size : 0;
}

// ---- Admin (http 80, /admin/...) ----
async function admin(req, res, url) {
    let b = {};
    const text = await readBody(req);
    try {
        if (text) b = JSON.parse(text);
    } catch (e) {
        return json(res, 400, { ok: false, error: 'bad JSON' });
    }
    const p = url.pathname;
    if (p === '/admin/health') return json(res, 200, { ok: true });
    if (p === '/admin/records') {
        const sockets = {};
        for (const s of io.sockets.sockets.values()) sockets[s.data.deviceCode] = (sockets[s.data.deviceCode] || 0) + 1;
        return json(res, 200, { throbs: state.throbs, logs: state.logs, crashes: state.crashes, requests: state.requests, screens: state.screens, sockets });
    }
    if (p === '/admin/reset') {
        reset();
        return json(res, 200, { ok: true });
    }
    if (p === '/admin/notice') {
        state.notice = String(b.title ?? '');
        return json(res, 200, { ok: true });
    }
    if (!['/admin/bind', '/admin/playlist', '/admin/push', '/admin/svip'].includes(p)) return json(res, 404, { ok: false });
    if (!b.hwCode) return json(res, 400, { ok: false, error: 'no hwCode' });
    const hwCode = String(b.hwCode);
    const s = screen(hwCode);
    if (p === '/admin/bind') {
        s.bound = true;
        return json(res, 200, { ok: true, delivered: push(hwCode, '2', hwCode) });
    }
    if (p === '/admin/playlist') {
        s.playlist = b.playlist ?? {};
        return json(res, 200, { ok: true });
    }
    if (p === '/admin/push') return json(res, 200, { ok: true, delivered: push(hwCode, b.type, b.param) });
    s.svip = !!b.svip;
    s.vip = !!b.vip;
    json(res, 200, { ok: true });
}

function plain(req, res) {
    const url = new URL(req.url, 'http://localhost');
    if (url.pathname.startsWith('/admin/')) {
        logLine('admin', req, res);
        return admin(req, res, url);
    }
    logLine('cdn', req, res);
    cdn(req, res, url);
}

function guard(fn) {
    return (req, res) => Promise.resolve(fn(req, res)).catch((e) => {
        console.error(e);
        if (!res.headersSent) json(res, 500, { code: 0, msg: String(e.message) });
    });
}

https.createServer(tls, guard(api)).listen(HTTPS_PORT, '127.0.0.1', () => console.log(`api https on ${HTTPS_PORT}`));
http.createServer(guard(plain)).listen(HTTP_PORT, '127.0.0.1', () => console.log(`cdn+admin http on ${HTTP_PORT} (files ${FILES})`));
ioServer.listen(IO_PORT, '127.0.0.1', () => console.log(`socket.io https on ${IO_PORT}`));
