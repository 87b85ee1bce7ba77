// The page, with the test playing the Apps plugin.
const test = require('node:test');
const assert = require('node:assert');
const { JSDOM } = require('jsdom');
const html = require('fs').readFileSync(__dirname + '/../src/main/assets/public/index.html', 'utf8');
const settle = () => new Promise((r) => setTimeout(r, 50));

test('lists the apps in order with icons, opens one, offers Home settings, shows a rejection', async () => {
  const calls = [];
  const Apps = {
    list: async () => ({ apps: [{ pkg: 'a', label: 'Alpha' }, { pkg: 'b', label: 'beta' }] }),
    icons: async ({ pkgs }) => ({ icons: { [pkgs[0]]: 'data:image/png;base64,AA', [pkgs[1]]: '' } }),
    homeStatus: async () => ({ isHome: false }),
    launch: async ({ pkg }) => { calls.push(pkg); throw new Error('That app is not installed'); },
    openHomeSettings: async () => calls.push('settings'),
  };
  const d = new JSDOM(html, { runScripts: 'dangerously', beforeParse: (w) => { w.Capacitor = { Plugins: { Apps } }; } }).window.document;
  await settle();
  const apps = [...d.querySelectorAll('.app')];
  assert.deepStrictEqual(apps.map((b) => b.textContent), ['Alpha', 'beta']);
  assert.strictEqual(apps[0].querySelector('img').src, 'data:image/png;base64,AA');
  assert.strictEqual(apps[1].querySelector('img'), null);
  assert.strictEqual(d.getElementById('home').hidden, false);
  apps[1].click();
  d.getElementById('home').click();
  await settle();
  assert.deepStrictEqual(calls, ['b', 'settings']);
  assert.strictEqual(d.getElementById('error').textContent, 'That app is not installed');
});
