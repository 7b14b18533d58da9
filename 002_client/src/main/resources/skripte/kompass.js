// Kompass: zeigt oben im HUD, wohin du schaust.
var RICHTUNG = ["Süd", "Südwest", "West", "Nordwest", "Nord", "Nordost", "Ost", "Südost"];
var letzte = "";
var ticks = 0;

on("tick", function () {
  var p = JSON.parse(api.player());
  if (p.yaw === undefined) return;
  var grad = Math.round(((p.yaw % 360) + 360) % 360) % 360; // 0 = Süden, 90 = Westen
  var text = "Blick: " + RICHTUNG[Math.round(grad / 45) % 8] + " (" + grad + "°)";
  // Nur bei Änderung neu zeichnen, und ab und zu, falls das Fenster weggeräumt wurde.
  if (text === letzte && ++ticks % 40 !== 0) return;
  letzte = text;
  api.guiShow("kompass", JSON.stringify({
    mode: "hud", anchor: "top", pad: 4,
    children: [{ type: "text", text: text }]
  }));
});

on("leave", function () {
  letzte = "";
});
