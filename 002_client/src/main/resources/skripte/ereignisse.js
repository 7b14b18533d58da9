// Ereignisse: hört auf mehrere Ereignisse, schreibt jedes ins Log
// und meldet einmal pro Minute im Chat, was passiert ist.
var zaehler = {};

function melden(daten, ereignis) {
  zaehler[ereignis] = (zaehler[ereignis] || 0) + 1;
  api.log(ereignis + " " + JSON.stringify(daten));
}

on("key", function (e, ereignis) {
  if (e.down) melden(e, ereignis); // nur Drücken, nicht Loslassen
});
on("chat", melden);
on("aufprall", melden);
on("gui", melden);
on("leave", melden);
on("join", function (daten, ereignis) {
  melden(daten, ereignis);
  api.chat("Verbunden – ich melde Tasten, Chat und Aufpralle.");
});

var ticks = 0;
on("tick", function () {
  if (++ticks % 1200 !== 0) return; // 1200 Ticks = 1 Minute
  var teile = [];
  for (var k in zaehler) teile.push(k + ": " + zaehler[k]);
  if (teile.length > 0) api.chat("Letzte Minute – " + teile.join(", "));
  zaehler = {};
});
