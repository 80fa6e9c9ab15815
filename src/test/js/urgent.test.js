// The page script urgent.js in jsdom, on the stand-in items page and on pages it must refuse.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const { JSDOM } = require('jsdom');

const script = fs.readFileSync('src/main/assets/urgent.js', 'utf8');

// Runs the script as UrgentRunner injects it and resolves with the page's one answer.
function run(html, url) {
  const dom = new JSDOM(html, { url, runScripts: 'dangerously' });
  return new Promise((resolve) => {
    dom.window.DraroliaBridge = { done: (json) => resolve(JSON.parse(json)) };
    dom.window.__avitonMode = 'Сегодня';
    dom.window.eval(script);
  });
}

test('turns on the controls that are off and answers the count and the account', async () => {
  const answer = await run(fs.readFileSync('stubs/avito-items.html', 'utf8'), 'https://www.avito.ru/profile/pro/items');
  assert.deepStrictEqual(answer,
    { ok: true, text: '«Могу сегодня» включено у 3 объявл.', count: 3, account: 'Ирина Петрова' });
});

test('a login page and a page without the control each answer their reason', async () => {
  const login = await run('<form><input type="password"></form>', 'https://www.avito.ru/profile/login');
  assert.strictEqual(login.ok, false);
  assert.ok(login.text.startsWith('Вы не вошли'));
  const empty = await run('<span data-marker="username">Олег</span>', 'https://www.avito.ru/profile/pro/items');
  assert.deepStrictEqual(empty,
    { ok: false, text: 'На странице нет переключателей «Могу сегодня»', count: 0, account: 'Олег' });
});
