// The page of the app origin: the video list, the player controls and the settings that the app
// answers through the message channel "hg-media-1".
(function () {
  var port = null, id = 0, zh = localStorage.getItem('zh') !== 'false';
  var $ = function (s) { return document.getElementById(s); };
  var texts = {
    lang: ['English', '中文'], updates: ['检查更新', 'Check for updates'], cache: ['视频缓存', 'Video cache'],
    play: ['播放', 'Play'], pause: ['暂停', 'Pause'], back: ['返回', 'Back']
  };
  function send(message) { if (port) port.postMessage(JSON.stringify(message)); }
  function label() {
    ['lang', 'updates', 'cache', 'play', 'pause'].forEach(function (k) { $(k).textContent = texts[k][zh ? 0 : 1]; });
    document.querySelector('.back-btn').textContent = texts.back[zh ? 0 : 1];
  }
  function time(ms) { var s = Math.floor(ms / 1000); return Math.floor(s / 60) + ':' + ('0' + s % 60).slice(-2); }
  function open(video) {
    id += 1;
    $('title').textContent = video.title;
    $('state').textContent = '';
    $('list').hidden = true;
    $('player').hidden = false;
    send({ action: 'open', id: id, url: video.url, mode: 'auto', ms: 0 });
  }
  function close() {
    send({ action: 'release', id: id });
    $('player').hidden = true;
    $('list').hidden = false;
  }
  window.addEventListener('message', function (event) {
    if (event.data !== 'hg-media-1' || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = function (m) {
      var part = String(m.data).split('|');
      if (Number(part[0]) !== id) return;
      var at = Number(part[2]), total = Number(part[3]);
      $('state').textContent = part[1] + '  ' + time(at) + ' / ' + time(total);
      $('seek').max = total;
      $('seek').value = at;
    };
  });
  $('lang').onclick = function () { zh = !zh; localStorage.setItem('zh', zh); label(); send({ action: 'locale', zh: zh }); };
  $('updates').onclick = function () { send({ action: 'updates', zh: zh }); };
  $('cache').onclick = function () { send({ action: 'cache', zh: zh }); };
  $('play').onclick = function () { send({ action: 'play', id: id }); };
  $('pause').onclick = function () { send({ action: 'pause', id: id }); };
  $('seek').onchange = function () { send({ action: 'seek', id: id, ms: Number($('seek').value) }); };
  $('speed').onchange = function () { send({ action: 'speed', id: id, speed: Number($('speed').value) }); };
  document.querySelector('.back-btn').onclick = close;
  label();
  fetch('/api/list').then(function (r) { return r.json(); }).then(function (videos) {
    videos.forEach(function (video) {
      var b = document.createElement('button');
      b.textContent = video.title;
      b.onclick = function () { open(video); };
      $('list').appendChild(b);
    });
  });
})();
