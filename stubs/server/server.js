// Stand-in server. It stands in for:
//  - the app's Parse backend (the real parse-server package, on PostgreSQL), at /parse;
//  - TriMet's web services (arrivals, stops, routeConfig, vehicles), at /ws;
//  - the app's own service (alerts, stats at api.transit.example; cards at files.transit.example),
//    at /api and /files;
//  - Twitter's list timeline, at /twitter;
//  - the route maps (PDF and image) the Route class points at, at /static.
// The transit answers are computed from data.json and the clock.
'use strict';

process.chdir(__dirname);
// parse-server logs to the console only (start.sh sends it to server.log), not to ./logs.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';

const express = require('express');
const zlib = require('zlib');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const data = require('./data.json');

const PORT = parseInt(process.env.PORT || '1337', 10);
const HOST = '127.0.0.1';
const BASE = 'http://' + HOST + ':' + PORT;
const APP_ID = 'portlandbus';
const MASTER_KEY = process.env.PARSE_MASTER_KEY || 'portlandbus-master-key';
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://portlandbus:portlandbus@127.0.0.1:5432/portlandbus';

const MINUTE = 60 * 1000;
const HOUR = 60 * MINUTE;
const ARRIVALS_PER_DIRECTION = 3;

// ---------------------------------------------------------------- the network from data.json

function distance(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const dLat = (lat2 - lat1) * rad;
  const dLng = (lng2 - lng1) * rad;
  const a = Math.sin(dLat / 2) ** 2 + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(dLng / 2) ** 2;
  return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
}

function stop(locid) {
  const s = data.stops[String(locid)];
  if (!s) throw new Error('data.json: unknown stop ' + locid);
  return s;
}

// at[i] = seconds from the trip's start to stop i: travel at speedKmh plus a dwell at each stop.
const routes = data.routes.map((route) => {
  const dirs = route.dirs.map((dir) => {
    const at = [0];
    for (let i = 1; i < dir.stops.length; i++) {
      const a = stop(dir.stops[i - 1]);
      const b = stop(dir.stops[i]);
      at.push(at[i - 1] + route.dwellSeconds + Math.round(distance(a.lat, a.lng, b.lat, b.lng) / (route.speedKmh / 3.6)));
    }
    const duration = at[at.length - 1] * 1000;
    // A vehicle runs every vehicles.length-th trip, so it must finish one before the next starts.
    if (dir.vehicles.length && duration >= dir.vehicles.length * route.headway * MINUTE) {
      throw new Error('data.json: route ' + route.route + ' dir ' + dir.dir + ' needs more vehicles');
    }
    return Object.assign({}, dir, { at: at, duration: duration });
  });
  return Object.assign({}, route, { dirs: dirs });
});

function findRoute(number) {
  return routes.find((r) => String(r.route) === String(number));
}

function mod(a, n) {
  return ((a % n) + n) % n;
}

// Trip k of a direction leaves its first stop at k * headway + offset (epoch ms), all day long.
function tripStart(route, dir, k) {
  return k * route.headway * MINUTE + dir.offset * MINUTE;
}

function tripVehicle(dir, k) {
  return dir.vehicles.length ? dir.vehicles[mod(k, dir.vehicles.length)] : null;
}

function tripId(route, dir, k) {
  return String(route.route * 100000 + dir.dir * 10000 + mod(k, 10000));
}

function routesServing(locid) {
  return routes
    .map((r) => ({ route: r, dirs: r.dirs.filter((d) => d.stops.includes(Number(locid))) }))
    .filter((x) => x.dirs.length > 0);
}

function arrivalsAt(locid, now) {
  const arrivals = [];
  routesServing(locid).forEach(({ route, dirs }) => {
    dirs.forEach((dir) => {
      const atStop = dir.at[dir.stops.indexOf(Number(locid))] * 1000;
      const headway = route.headway * MINUTE;
      let k = Math.floor((now - dir.offset * MINUTE - atStop - HOUR) / headway);
      for (let found = 0; found < ARRIVALS_PER_DIRECTION; k++) {
        const start = tripStart(route, dir, k);
        const scheduled = start + atStop;
        const vehicle = tripVehicle(dir, k);
        // Predictions only for vehicles scheduled within the hour, as the real service does.
        const estimated = vehicle && scheduled - now <= HOUR ? scheduled + vehicle.delay * 1000 : null;
        if ((estimated !== null ? estimated : scheduled) < now) {
          continue;
        }
        const arrival = {
          locid: Number(locid),
          route: route.route,
          dir: dir.dir,
          tripID: tripId(route, dir, k),
          scheduled: scheduled,
          shortSign: dir.shortSign,
          fullSign: dir.fullSign,
          departed: estimated !== null && now >= start + vehicle.delay * 1000,
          inCongestion: estimated !== null && vehicle.delay >= 300,
          status: estimated !== null ? 'estimated' : 'scheduled'
        };
        if (estimated !== null) {
          arrival.estimated = estimated;
          arrival.vehicleID = String(vehicle.id);
        }
        arrivals.push(arrival);
        found++;
      }
    });
  });
  return arrivals;
}

// Vehicles on a trip right now, placed along the direction's stops by the clock.
function runningVehicles(now) {
  const running = [];
  routes.forEach((route) => {
    route.dirs.forEach((dir) => {
      const headway = route.headway * MINUTE;
      const first = Math.floor((now - dir.offset * MINUTE - dir.duration - HOUR) / headway);
      const last = Math.floor((now - dir.offset * MINUTE + HOUR) / headway);
      for (let k = first; k <= last; k++) {
        const vehicle = tripVehicle(dir, k);
        if (!vehicle) continue;
        const started = tripStart(route, dir, k) + vehicle.delay * 1000;
        const elapsed = (now - started) / 1000;
        if (elapsed < 0 || elapsed * 1000 >= dir.duration) continue;
        let i = 0;
        while (dir.at[i + 1] <= elapsed) i++;
        const a = stop(dir.stops[i]);
        const b = stop(dir.stops[i + 1]);
        // The first dwellSeconds of each leg are spent at the stop, the rest moving.
        const moving = elapsed - dir.at[i] - route.dwellSeconds;
        const f = moving <= 0 ? 0 : moving / (dir.at[i + 1] - dir.at[i] - route.dwellSeconds);
        running.push({
          route: route,
          vehicle: {
            vehicleID: vehicle.id,
            routeNumber: route.route,
            direction: dir.dir,
            type: route.type === 'R' ? 'rail' : 'bus',
            signMessage: dir.shortSign,
            signMessageLong: dir.fullSign,
            latitude: Number((a.lat + (b.lat - a.lat) * f).toFixed(6)),
            longitude: Number((a.lng + (b.lng - a.lng) * f).toFixed(6)),
            lastLocID: dir.stops[i],
            nextLocID: dir.stops[i + 1],
            tripID: tripId(route, dir, k),
            delay: vehicle.delay,
            inCongestion: vehicle.delay >= 300,
            time: now
          }
        });
      }
    });
  });
  return running;
}

function stopLocation(locid, showRoutes) {
  const s = stop(locid);
  const location = { locid: Number(locid), desc: s.desc, dir: s.dir, lat: s.lat, lng: s.lng };
  if (showRoutes) {
    location.route = routesServing(locid).map(({ route, dirs }) => ({
      route: route.route,
      desc: route.desc,
      type: route.type,
      dir: dirs.map((d) => ({ dir: d.dir, desc: d.desc }))
    }));
  }
  return location;
}

// ---------------------------------------------------------------- request helpers

// Query parameter by name, ignoring case (locIDs, locids, ...).
function param(req, name) {
  const key = Object.keys(req.query).find((k) => k.toLowerCase() === name.toLowerCase());
  return key === undefined ? undefined : String(req.query[key]);
}

function numbers(value) {
  return value === undefined ? [] : value.split(',').map(Number);
}

function parseBbox(value) {
  const b = numbers(value);
  return b.length === 4 && b.every(isFinite) ? { minLng: b[0], minLat: b[1], maxLng: b[2], maxLat: b[3] } : null;
}

function inBbox(bbox, lat, lng) {
  return lng >= bbox.minLng && lng <= bbox.maxLng && lat >= bbox.minLat && lat <= bbox.maxLat;
}

function absolute(url) {
  return url && url.startsWith('/') ? BASE + url : url;
}

// ---------------------------------------------------------------- generated files

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});

function crc32(buf) {
  let c = 0xffffffff;
  for (const byte of buf) c = CRC_TABLE[(c ^ byte) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}

function pngChunk(type, body) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(body.length);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(Buffer.concat([Buffer.from(type), body])));
  return Buffer.concat([len, Buffer.from(type), body, crc]);
}

// An RGB PNG; draw(set) paints pixels with set(x, y, [r, g, b]).
function png(width, height, draw) {
  const pixels = Buffer.alloc(width * height * 3, 255);
  draw((x, y, rgb) => {
    x = Math.round(x);
    y = Math.round(y);
    if (x < 0 || y < 0 || x >= width || y >= height) return;
    pixels.set(rgb, (y * width + x) * 3);
  });
  const raw = Buffer.alloc(height * (width * 3 + 1));
  for (let y = 0; y < height; y++) pixels.copy(raw, y * (width * 3 + 1) + 1, y * width * 3, (y + 1) * width * 3);
  const header = Buffer.alloc(13);
  header.writeUInt32BE(width, 0);
  header.writeUInt32BE(height, 4);
  header.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    pngChunk('IHDR', header),
    pngChunk('IDAT', zlib.deflateSync(raw)),
    pngChunk('IEND', Buffer.alloc(0))
  ]);
}

function rgb(hex) {
  return [0, 2, 4].map((i) => parseInt(hex.substr(i, 2), 16));
}

// The simple map: a band in the route's colour, its first direction's stops joined by a line.
function routeMapImage(route) {
  const width = 400;
  const height = 240;
  const color = rgb(route.color);
  const points = route.dirs[0].stops.map(stop);
  const lats = points.map((p) => p.lat);
  const lngs = points.map((p) => p.lng);
  const minLat = Math.min(...lats);
  const minLng = Math.min(...lngs);
  const kx = Math.cos((minLat * Math.PI) / 180);
  const scale = Math.min(360 / Math.max((Math.max(...lngs) - minLng) * kx, 1e-6),
    170 / Math.max(Math.max(...lats) - minLat, 1e-6));
  const xy = (p) => [20 + (p.lng - minLng) * kx * scale, 220 - (p.lat - minLat) * scale];
  return png(width, height, (set) => {
    for (let x = 0; x < width; x++) for (let y = 0; y < 14; y++) set(x, y, color);
    for (let i = 1; i < points.length; i++) {
      const [x0, y0] = xy(points[i - 1]);
      const [x1, y1] = xy(points[i]);
      const steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0), 1);
      for (let s = 0; s <= steps; s++) {
        for (let d = -1; d <= 1; d++) {
          set(x0 + ((x1 - x0) * s) / steps + d, y0 + ((y1 - y0) * s) / steps, color);
          set(x0 + ((x1 - x0) * s) / steps, y0 + ((y1 - y0) * s) / steps + d, color);
        }
      }
    }
    points.forEach((p) => {
      const [x, y] = xy(p);
      for (let dx = -3; dx <= 3; dx++) for (let dy = -3; dy <= 3; dy++) set(x + dx, y + dy, [40, 40, 40]);
    });
  });
}

function cardImage() {
  return png(320, 160, (set) => {
    for (let x = 0; x < 320; x++) for (let y = 0; y < 160; y++) set(x, y, [8 + y / 4, 76 + y / 3, 141 + x / 4]);
  });
}

function pdfText(s) {
  return '(' + s.replace(/[\\()]/g, '\\$&') + ')';
}

// A PDF with one page per direction, listing its stops.
function routeMapPdf(route) {
  const pages = route.dirs.map((dir) => {
    const lines = dir.stops.map((id, i) => (i + 1) + '. ' + stop(id).desc + ' (#' + id + ')');
    return 'BT /F1 18 Tf 50 780 Td ' + pdfText(route.desc + ' - ' + dir.desc) + ' Tj ET\n' +
      'BT /F1 11 Tf 16 TL 50 750 Td ' + lines.map((l) => pdfText(l) + ' Tj T*').join(' ') + ' ET\n';
  });
  const objects = ['<< /Type /Catalog /Pages 2 0 R >>',
    '<< /Type /Pages /Kids [' + pages.map((_, i) => (4 + i * 2) + ' 0 R').join(' ') + '] /Count ' + pages.length + ' >>',
    '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>'];
  pages.forEach((content, i) => {
    objects.push('<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ' + (5 + i * 2) + ' 0 R >>');
    objects.push('<< /Length ' + Buffer.byteLength(content) + ' >>\nstream\n' + content + 'endstream');
  });
  let out = '%PDF-1.4\n';
  const offsets = objects.map((body, i) => {
    const offset = Buffer.byteLength(out);
    out += (i + 1) + ' 0 obj\n' + body + '\nendobj\n';
    return offset;
  });
  const xref = Buffer.byteLength(out);
  out += 'xref\n0 ' + (objects.length + 1) + '\n0000000000 65535 f \n' +
    offsets.map((o) => String(o).padStart(10, '0') + ' 00000 n \n').join('') +
    'trailer\n<< /Size ' + (objects.length + 1) + ' /Root 1 0 R >>\nstartxref\n' + xref + '\n%%EOF\n';
  return Buffer.from(out);
}

function yaml(value) {
  return JSON.stringify(String(value));
}

// ---------------------------------------------------------------- the app

const app = express();

// TriMet: arrivals for a list of stop ids.
app.get('/ws/V1/arrivals', (req, res) => {
  const now = Date.now();
  const ids = numbers(param(req, 'locIDs')).filter((id) => data.stops[String(id)]);
  if (ids.length === 0) {
    res.json({ resultSet: { queryTime: now, error: { content: 'Location id not found ' + (param(req, 'locIDs') || '') } } });
    return;
  }
  const arrivals = [].concat(...ids.map((id) => arrivalsAt(id, now)));
  arrivals.sort((a, b) => (a.estimated || a.scheduled) - (b.estimated || b.scheduled));
  const location = ids.map((id) => {
    const s = stop(id);
    return { id: id, desc: s.desc, dir: s.dir, lat: s.lat, lng: s.lng };
  });
  res.json({ resultSet: { queryTime: now, arrival: arrivals, location: location } });
});

// TriMet: stops within a radius of a point (ll=LAT,LNG&meters=M) or inside a box (bbox=...).
app.get('/ws/V1/stops', (req, res) => {
  const showRoutes = param(req, 'showRoutes') === 'true';
  let ids = Object.keys(data.stops);
  const bbox = parseBbox(param(req, 'bbox'));
  const ll = numbers(param(req, 'll'));
  if (ll.length === 2 && ll.every(isFinite)) {
    // A longitude can't be a latitude: take "LNG,LAT" too.
    const [lat, lng] = Math.abs(ll[0]) > 90 ? [ll[1], ll[0]] : ll;
    const feet = param(req, 'feet');
    const meters = Number(param(req, 'meters') || (feet ? feet * 0.3048 : 100));
    const within = ids
      .map((id) => ({ id: id, d: distance(lat, lng, data.stops[id].lat, data.stops[id].lng) }))
      .filter((x) => x.d <= meters);
    within.sort((a, b) => a.d - b.d);
    ids = within.map((x) => x.id);
  } else if (bbox) {
    ids = ids.filter((id) => inBbox(bbox, data.stops[id].lat, data.stops[id].lng));
  } else {
    res.json({ resultSet: { error: { content: 'll or bbox required' } } });
    return;
  }
  res.json({ resultSet: { queryTime: Date.now(), location: ids.map((id) => stopLocation(id, showRoutes)) } });
});

// TriMet: a route's directions and their stops in order.
app.get('/ws/V1/routeConfig', (req, res) => {
  const wanted = param(req, 'route');
  const withDirs = param(req, 'dir') === 'true' || param(req, 'stops') === 'true';
  const withStops = param(req, 'stops') === 'true';
  const list = wanted === undefined ? routes : numbers(wanted).map(findRoute).filter(Boolean);
  res.json({
    resultSet: {
      route: list.map((r) => {
        const out = { route: r.route, id: r.route, desc: r.desc, type: r.type, routeColor: r.color };
        if (withDirs) {
          out.dir = r.dirs.map((d) => {
            const dir = { dir: d.dir, desc: d.desc };
            if (withStops) {
              dir.stop = d.stops.map((id, i) => {
                const s = stop(id);
                return { locid: id, desc: s.desc, dir: s.dir, lat: s.lat, lng: s.lng, seq: i + 1, tp: i === 0 || i === d.stops.length - 1 };
              });
            }
            return dir;
          });
        }
        return out;
      })
    }
  });
});

// TriMet: vehicles inside a box (bbox=MINLNG,MINLAT,MAXLNG,MAXLAT), where the clock puts them.
app.get('/ws/v2/vehicles', (req, res) => {
  const now = Date.now();
  const bbox = parseBbox(param(req, 'bbox'));
  const vehicles = runningVehicles(now)
    .map((x) => x.vehicle)
    .filter((v) => !bbox || inBbox(bbox, v.latitude, v.longitude));
  res.json({ resultSet: { queryTime: now, vehicle: vehicles } });
});

// The app's service: alerts of every line.
app.get('/api/alerts', (req, res) => {
  res.json(data.alerts.map((a) => ({ line: String(a.line), alert: a.alert })));
});

// The app's service: the route's vehicles running now and the sum of their delays (seconds).
app.get('/api/stats/:route', (req, res) => {
  const running = runningVehicles(Date.now()).filter((x) => String(x.route.route) === req.params.route);
  res.json({
    line: req.params.route,
    buses: running.length,
    delay: running.reduce((sum, x) => sum + x.vehicle.delay, 0)
  });
});

// The app's files: cards, one YAML document each, every value a string.
app.get('/files/cards', (req, res) => {
  const body = data.cards.map((card) => '---\n' + Object.keys(card)
    .map((key) => key + ': ' + yaml(key === 'image' ? absolute(card[key]) : card[key]) + '\n').join('')).join('');
  res.type('text/yaml').send(body);
});

// Twitter: the newest tweets of a list, given by owner and slug.
app.get('/twitter/lists/statuses.json', (req, res) => {
  const list = data.twitter.find((l) => l.owner === param(req, 'owner_screen_name') && l.slug === param(req, 'slug'));
  if (!list) {
    res.status(404).json({ errors: [{ code: 34, message: 'Sorry, that page does not exist.' }] });
    return;
  }
  const now = Date.now();
  const sinceId = Number(param(req, 'since_id') || 0);
  const maxId = Number(param(req, 'max_id') || Infinity);
  const count = Number(param(req, 'count') || 20);
  const tweets = list.tweets
    .filter((t) => t.id > sinceId && t.id <= maxId)
    .sort((a, b) => b.id - a.id)
    .slice(0, count)
    .map((t) => ({
      id: t.id,
      id_str: String(t.id),
      text: t.text,
      created_at: now - t.minutesAgo * MINUTE,
      user: { name: t.user.name, screen_name: t.user.screen_name }
    }));
  res.json(tweets);
});

// Route maps (map = PDF, mapSimple = image) and the card image.
app.get('/static/card.png', (req, res) => {
  res.type('image/png').send(cardImage());
});

app.get('/static/map-:route.:ext(pdf|png)', (req, res) => {
  const route = findRoute(req.params.route);
  if (!route) {
    res.sendStatus(404);
    return;
  }
  if (req.params.ext === 'pdf') {
    res.type('application/pdf').send(routeMapPdf(route));
  } else {
    res.type('image/png').send(routeMapImage(route));
  }
});

let ready = false;
app.get('/ready', (req, res) => {
  res.status(ready ? 200 : 503).json({ ready: ready });
});

// ---------------------------------------------------------------- Parse

async function parseRequest(method, path, body) {
  const response = await fetch(BASE + '/parse' + path, {
    method: method,
    headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': 'application/json' },
    body: body === undefined ? undefined : JSON.stringify(body)
  });
  const json = await response.json();
  if (!response.ok) throw new Error(method + ' ' + path + ': ' + JSON.stringify(json));
  return json;
}

function routeObject(r) {
  return {
    code: r.code,
    route: String(r.route),
    desc: r.desc,
    type: r.type,
    map: BASE + '/static/map-' + r.route + '.pdf',
    mapSimple: BASE + '/static/map-' + r.route + '.png',
    position: r.position
  };
}

// Adds each route of data.json that the Route class lacks (matched by code), and points the maps
// of the others at this server's port.
async function seedRoutes() {
  const existing = (await parseRequest('GET', '/classes/Route?limit=1000&keys=code,map,mapSimple')).results;
  const requests = [];
  routes.forEach((r) => {
    const body = routeObject(r);
    const found = existing.find((e) => e.code === r.code);
    if (!found) {
      requests.push({ method: 'POST', path: '/parse/classes/Route', body: body });
    } else if (found.map !== body.map || found.mapSimple !== body.mapSimple) {
      requests.push({ method: 'PUT', path: '/parse/classes/Route/' + found.objectId, body: { map: body.map, mapSimple: body.mapSimple } });
    }
  });
  if (requests.length > 0) {
    await parseRequest('POST', '/batch', { requests: requests });
  }
  console.log('Route class: ' + requests.filter((q) => q.method === 'POST').length + ' added, ' +
    requests.filter((q) => q.method === 'PUT').length + ' map URLs updated');
}

async function main() {
  const parse = new ParseServer({
    appId: APP_ID,
    masterKey: MASTER_KEY,
    databaseURI: DATABASE_URI,
    serverURL: BASE + '/parse',
    filesAdapter: new FSFilesAdapter(),
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    allowClientClassCreation: true,
    // Users readable by everyone, as on the hosted Parse the app was written for: posts and
    // photos show their author through include("user").
    enforcePrivateUsers: false
  });
  await parse.start();
  app.use('/parse', parse.app);
  await new Promise((resolve) => app.listen(PORT, HOST, resolve));
  console.log('Listening on ' + BASE);
  await seedRoutes();
  ready = true;
  console.log('Ready');
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
