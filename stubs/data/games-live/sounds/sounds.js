// Gemeinsame Töne der Spiele: ein kurzer Piep in der gewünschten Frequenz.
window.beep = function (hz) {
  var Ctx = window.AudioContext || window.webkitAudioContext;
  if (!Ctx) return;
  var ctx = window.__beepCtx || (window.__beepCtx = new Ctx()), o = ctx.createOscillator(), v = ctx.createGain();
  o.frequency.value = hz; v.gain.value = 0.08;
  o.connect(v); v.connect(ctx.destination);
  o.start(); o.stop(ctx.currentTime + 0.12);
};
