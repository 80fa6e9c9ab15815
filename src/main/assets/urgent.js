// «Могу сегодня» on Avito's items page: turns the control on for every item where it is off and
// answers once through DraroliaBridge.done(JSON.stringify({ok, text, count, account})).
(function () {
  var label = ('Могу ' + (window.__avitonMode || 'Сегодня')).toLowerCase();

  function answer(ok, text, count, account) {
    DraroliaBridge.done(JSON.stringify({ ok: ok, text: text, count: count, account: account }));
  }

  if (/login|auth/.test(location.href) || document.querySelector('input[type=password]')) {
    answer(false, 'Вы не вошли в Авито — войдите заново в приложении', 0, '');
    return;
  }

  var nameEl = document.querySelector('[data-marker="username"]');
  var account = nameEl ? nameEl.textContent.trim() : '';

  // The toggle beside each visible text «Могу сегодня»: a checkbox or a switch in its label or item.
  function toggles() {
    var found = [];
    var walk = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT);
    while (walk.nextNode()) {
      if (walk.currentNode.data.trim().toLowerCase() !== label) continue;
      var box = walk.currentNode.parentElement, t = null;
      for (var up = 0; box && !t && up < 4; up++, box = box.parentElement) {
        t = box.matches('input[type=checkbox], [role=switch]') ? box
          : box.querySelector('input[type=checkbox], [role=switch]');
      }
      if (t && found.indexOf(t) < 0) found.push(t);
    }
    return found;
  }

  function isOn(t) {
    return t.tagName === 'INPUT' ? t.checked : t.getAttribute('aria-checked') === 'true';
  }

  var all = toggles();
  if (!all.length) {
    answer(false, 'На странице нет переключателей «Могу сегодня»', 0, account);
    return;
  }
  all.forEach(function (t) { if (!isOn(t)) t.click(); });

  // The page may switch the controls asynchronously: count them a moment later.
  setTimeout(function () {
    var on = all.filter(isOn).length;
    if (on === all.length) answer(true, '«Могу сегодня» включено у ' + on + ' объявл.', on, account);
    else answer(false, 'Не включилось у ' + (all.length - on) + ' из ' + all.length + ' объявл.', on, account);
  }, 1500);
})();
