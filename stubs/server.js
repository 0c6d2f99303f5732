// Stand-in for the crawler's outside services, which are gone: the tweet search service, the
// name-gender service, the influence-score service and the collection's index, all served from
// one port and from the tweets in a JSON file. Requests that reach it as a proxy carry absolute
// URLs; it routes on the path alone.
// Start: node stubs/server.js <port> [tweets file] [--quota <n>/<seconds>]
const http = require('http');
const fs = require('fs');
const path = require('path');
const { getGender } = require('gender-detection-from-name');

const args = process.argv.slice(2);
let quota = null;
const quotaAt = args.indexOf('--quota');
if (quotaAt >= 0) {
  const [count, seconds] = args.splice(quotaAt, 2)[1].split('/').map(Number);
  quota = { count, windowMs: seconds * 1000, start: 0, used: 0 };
}
const port = Number(args[0]);
const tweetsFile = args[1] || path.join(__dirname, 'tweets.json');
const messages = JSON.parse(fs.readFileSync(tweetsFile, 'utf8'))
  .sort((a, b) => a.postedTime.localeCompare(b.postedTime));

// influence-score ids, one per screen name found in the data
const userIds = new Map();
const usersById = new Map();
for (const message of messages) {
  const name = message.actor.preferredUsername;
  if (!userIds.has(name)) {
    const id = String(10000 + userIds.size);
    userIds.set(name, id);
    usersById.set(id, message.actor);
  }
}

const index = new Map();

function send(res, status, body) {
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': typeof body === 'string' ? 'text/plain' : 'application/json' });
  res.end(text);
}

function overQuota() {
  if (!quota) return false;
  const now = Date.now();
  if (now - quota.start >= quota.windowMs) {
    quota.start = now;
    quota.used = 0;
  }
  quota.used++;
  return quota.used > quota.count;
}

function search(req, res, url) {
  if (!/^Basic \S+/.test(req.headers.authorization || '')) return send(res, 401, { error: 'unauthorized' });
  if (overQuota()) return send(res, 403, { error: 'quota exceeded' });
  const params = url.searchParams;
  const words = (params.get('q') || '').toLowerCase().split(/\s+/).filter(Boolean);
  const [since, until] = (params.get('posted') || '').split(',');
  const size = Number(params.get('size')) || 100;
  const from = Number(params.get('from')) || 0;
  const matches = messages.filter((m) => {
    const body = m.body.toLowerCase();
    const day = m.postedTime.slice(0, 10);
    return words.every((w) => body.includes(w)) && (!since || day >= since) && (!until || day <= until);
  });
  const page = matches.slice(from, from + size);
  const answer = {
    search: { results: matches.length, current: page.length },
    tweets: page.map((message) => ({ message })),
  };
  if (from + size < matches.length) {
    params.set('from', String(from + size));
    answer.related = { next: { href: `http://${req.headers.host}${url.pathname}?${params}` } };
  }
  send(res, 200, answer);
}

function score(res, url, parts) {
  if (!url.searchParams.get('key')) return send(res, 403, { error: 'no key' });
  if (parts[2] === 'identity.json') {
    const id = userIds.get(url.searchParams.get('screenName'));
    return id ? send(res, 200, { id }) : send(res, 404, { error: 'not found' });
  }
  const actor = usersById.get(parts[3]);
  if (!actor) return send(res, 404, { error: 'not found' });
  send(res, 200, { score: Math.min(100, 10 * Math.log10(1 + actor.followersCount)) });
}

function route(req, res, body) {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').map(decodeURIComponent);
  if (req.method === 'GET' && url.pathname === '/api/v1/messages/search') return search(req, res, url);
  if (req.method === 'GET' && url.pathname.startsWith('/onomastics/api/json/gendre/') && parts.length === 7) {
    const [firstName, lastName] = parts.slice(5);
    return send(res, 200, { firstName, lastName, gender: getGender(firstName) });
  }
  if (req.method === 'GET' && (url.pathname === '/v2/identity.json/twitter' || /^\/v2\/user\.json\/[^/]+\/score$/.test(url.pathname))) {
    return score(res, url, parts);
  }
  if (url.pathname === '/index') {
    if (req.method === 'GET') return send(res, 200, [...index.keys()].map((id) => id + '\n').join(''));
    const id = /<id>([^<]*)<\/id>/.exec(body);
    if (req.method !== 'POST' || !id) return send(res, 400, { error: 'no <id> in the document' });
    index.set(id[1].trim(), body);
    return send(res, 200, { indexed: id[1].trim() });
  }
  send(res, 404, { error: 'not found' });
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => route(req, res, Buffer.concat(chunks).toString('utf8')));
}).listen(port, '127.0.0.1', () => console.log(`stand-in listening on 127.0.0.1:${port}`));
