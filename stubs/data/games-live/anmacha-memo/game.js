// Memo: zwei Felder aufdecken, gleiche Farben bleiben offen.
(function () {
  var colors = ['#ff3b5c', '#3ddc84', '#2cc7ff', '#ffc53d', '#9b7bff', '#ff9f43', '#ff5cb0', '#53e1fa'];
  var cards = colors.concat(colors).sort(function () { return Math.random() - 0.5; });
  var open = [], done = {}, pairs = 0, board = document.getElementById('board'), g = board.getContext('2d');
  function draw() {
    cards.forEach(function (c, i) {
      g.fillStyle = done[i] || open.indexOf(i) >= 0 ? c : '#1a2547';
      g.fillRect((i % 4) * 75 + 2, Math.floor(i / 4) * 75 + 2, 71, 71);
    });
    document.getElementById('score').textContent = 'Paare: ' + pairs;
  }
  board.addEventListener('click', function (e) {
    var r = board.getBoundingClientRect(), i = Math.floor((e.clientY - r.top) / 75) * 4 + Math.floor((e.clientX - r.left) / 75);
    if (done[i] || open.indexOf(i) >= 0 || open.length === 2) return;
    open.push(i); window.beep && window.beep(440);
    if (open.length === 2) setTimeout(function () {
      if (cards[open[0]] === cards[open[1]]) { done[open[0]] = done[open[1]] = true; pairs++; }
      open = []; draw();
    }, 600);
    draw();
  });
  draw();
})();
