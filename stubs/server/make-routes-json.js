// Writes src/main/assets/data/routes.json, the bundled routes/stops data the app's database is
// filled from (ui/wizards/UpdagreDBActivity), from the stand-in server's data.json, so the app's
// database and the stand-in TriMet service (server.js) know the same routes and stops.
// Run: node stubs/server/make-routes-json.js
'use strict';

const fs = require('fs');
const path = require('path');
const data = require('./data.json');

const routes = data.routes.map((route) => ({
  route: route.route,
  desc: route.desc,
  type: route.type,
  dir: route.dirs.map((dir) => ({
    desc: dir.desc,
    stop: dir.stops.map((locid) => {
      const stop = data.stops[String(locid)];
      return { locid: locid, desc: stop.desc, lat: stop.lat, lng: stop.lng };
    })
  }))
}));

const out = path.join(__dirname, '..', '..', 'src', 'main', 'assets', 'data', 'routes.json');
fs.mkdirSync(path.dirname(out), { recursive: true });
fs.writeFileSync(out, JSON.stringify({ resultSet: { route: routes } }, null, 1) + '\n');
console.log('wrote ' + out);
