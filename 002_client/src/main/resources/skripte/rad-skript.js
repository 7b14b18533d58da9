// Ein eigenes Wähl-Rad: Taste R öffnet es, die Wahl kommt hier an.
rad("menue", {
  title: "Skript-Rad",
  items: [
    { id: "zeit", label: "Uhrzeit", icon: "minecraft:clock" },
    { id: "ort", label: "Position", icon: "minecraft:compass" },
    { id: "fx", label: "Effekte", icon: "minecraft:blaze_powder", sub: [
      { id: "funken", label: "Funken" },
      { id: "konfetti", label: "Konfetti" }
    ] }
  ]
}, function (wahl) {
  var p = JSON.parse(api.player());
  if (wahl === "zeit") {
    var w = JSON.parse(api.world());
    api.chat("Es ist " + w.stunde + ":" + (w.minute < 10 ? "0" : "") + w.minute + " Uhr.");
  } else if (wahl === "ort") {
    api.chat("Du stehst bei " + Math.floor(p.x) + " " + Math.floor(p.y) + " " + Math.floor(p.z) + ".");
  } else if (wahl.indexOf("fx/") === 0) {
    api.fx(wahl.substring(3), p.x, p.y + 1, p.z, 30); // fx/funken → "funken"
  }
});

on("key", function (e) {
  if (e.key === "r" && e.down) radOeffnen("menue");
});
