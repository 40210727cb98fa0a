// Snake: Pfeiltasten oder Wischen lenken, Futter lässt die Schlange wachsen.
(function () {
  var cell = 15, size = 20, board = document.getElementById('board'), g = board.getContext('2d');
  var snake = [{x: 10, y: 10}], dir = {x: 1, y: 0}, food = place(), score = 0;
  function place() { return {x: Math.floor(Math.random() * size), y: Math.floor(Math.random() * size)}; }
  function turn(x, y) { if (dir.x !== -x || dir.y !== -y) dir = {x: x, y: y}; }
  document.addEventListener('keydown', function (e) {
    var k = {ArrowUp: [0, -1], ArrowDown: [0, 1], ArrowLeft: [-1, 0], ArrowRight: [1, 0]}[e.key];
    if (k) turn(k[0], k[1]);
  });
  var sx = 0, sy = 0;
  board.addEventListener('touchstart', function (e) { sx = e.touches[0].clientX; sy = e.touches[0].clientY; });
  board.addEventListener('touchend', function (e) {
    var dx = e.changedTouches[0].clientX - sx, dy = e.changedTouches[0].clientY - sy;
    if (Math.abs(dx) > Math.abs(dy)) turn(dx > 0 ? 1 : -1, 0); else turn(0, dy > 0 ? 1 : -1);
  });
  function step() {
    var head = {x: (snake[0].x + dir.x + size) % size, y: (snake[0].y + dir.y + size) % size};
    if (snake.some(function (p) { return p.x === head.x && p.y === head.y; })) { snake = [head]; score = 0; }
    snake.unshift(head);
    if (head.x === food.x && head.y === food.y) { score++; food = place(); } else snake.pop();
    document.getElementById('score').textContent = 'Punkte: ' + score;
    g.fillStyle = '#111a33'; g.fillRect(0, 0, board.width, board.height);
    g.fillStyle = '#ff3b5c'; g.fillRect(food.x * cell, food.y * cell, cell, cell);
    g.fillStyle = '#3ddc84';
    snake.forEach(function (p) { g.fillRect(p.x * cell, p.y * cell, cell - 1, cell - 1); });
  }
  setInterval(step, 140);
})();
