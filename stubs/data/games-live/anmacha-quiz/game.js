// Quiz: eine Frage, drei Antworten, ein Punkt für jede richtige.
(function () {
  var questions = [["Wie viele Saiten hat eine Gitarre meist?", ["4", "6", "8"], 1],
                   ["Welches Instrument hat Tasten?", ["Klavier", "Trommel", "Geige"], 0]];
  var at = 0, score = 0;
  function show() {
    var q = questions[at % questions.length], box = document.getElementById('answers');
    document.getElementById('question').textContent = q[0];
    box.innerHTML = '';
    q[1].forEach(function (a, i) {
      var b = document.createElement('button');
      b.textContent = a;
      b.onclick = function () { if (i === q[2]) { score++; window.beep && window.beep(660); } at++; show(); };
      box.appendChild(b);
    });
    document.getElementById('score').textContent = 'Punkte: ' + score;
  }
  show();
})();
