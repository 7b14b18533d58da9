// Willkommen! Dieses Skript grüßt dich, sobald du in einer Welt bist.
// Skripte liegen in config/cryoclient-skripte und werden bei Änderung neu geladen.
// /cskript zeigt alle, /cskript neu lädt neu, /cskript aus <name> schaltet eins ab.
// Ein Skript meldet sich mit on(ereignis, fn) an und erreicht das Spiel über api.
var gegruesst = false;

on("join", function () {
  gegruesst = false;
});

on("tick", function () {
  if (gegruesst) return;
  var p = JSON.parse(api.player());
  if (!p.name) return; // noch kein Spieler da
  gegruesst = true;
  api.chat("Willkommen, " + p.name + "! Deine Client-Skripte laufen.");
  api.chat("Befehle: /cskript, /cskript neu, /cskript aus <name>");
  api.log("Begrüßung gezeigt");
});
