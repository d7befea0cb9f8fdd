// The Cene app's local backend: parse-server under /parse, with the cloud code in cloud/, and the
// sample clips' media under /media. On every start the Clip class is emptied and filled anew
// with the sample clips, as the master key (set by start.sh) allows.
const express = require('express');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PORT || 1337);
const local = `http://localhost:${port}`;
const appId = 'YOUR_PARSE_APPLICATION_ID';
const masterKey = process.env.PARSE_MASTER_KEY;

// Created one after the other, so the last is the newest; "hidden" ones stay out of the app.
const sampleClips = [
  { title: 'Dancing in the rain', viewCounter: 12 },
  { title: 'Space walk', viewCounter: 40 },
  { title: 'Dinosaur chase', viewCounter: 12 },
  { title: 'Withdrawn clip', viewCounter: 99, hidden: true },
  { title: 'Surfing the big wave', viewCounter: 3 },
];

async function api(method, path, body) {
  const res = await fetch(`${local}/parse${path}`, {
    method,
    headers: {
      'X-Parse-Application-Id': appId,
      'X-Parse-Master-Key': masterKey,
      'Content-Type': 'application/json',
    },
    body: body && JSON.stringify(body),
  });
  if (!res.ok) {
    throw new Error(`${method} ${path}: ${res.status} ${await res.text()}`);
  }
  return res.json();
}

async function seed() {
  const { results } = await api('GET', '/classes/Clip?limit=1000');
  for (const clip of results) {
    await api('DELETE', `/classes/Clip/${clip.objectId}`);
  }
  for (const [i, clip] of sampleClips.entries()) {
    await api('POST', '/classes/Clip', {
      hidden: false,
      ...clip,
      thumbUrl: `${local}/media/thumb${i + 1}.png`,
      clipUrl: `${local}/media/clip${i + 1}.bin`,
    });
  }
}

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI,
    appId,
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    masterKey,
    serverURL: `${local}/parse`,
    cloud: `${__dirname}/cloud/main.js`,
    directAccess: false,
  });
  await server.start();

  const app = express();
  app.use('/parse', server.app);
  app.use('/media', express.static(`${__dirname}/media`));
  await new Promise((resolve) => app.listen(port, '127.0.0.1', resolve));
  await seed();
  console.log(`Cene server ready on ${local}/parse with ${sampleClips.length} sample clips`);
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
