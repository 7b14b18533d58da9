// CryoClient-Prelude: läuft vor jedem Skript in dessen eigenem Bereich.
// Vom Host gesetzt: __api (ScriptApi) und __skript (Name des Skripts).
// Für Skripte: api, skript, on(ereignis, fn), rad(id, def, fn), radOeffnen(id).
// Ereignisse: tick, key, chat, join, leave, aufprall, gui, rad.
// on() gilt nur, wenn es beim Laden aufgerufen wird (danach fragt der Host nicht mehr).
var api = __api;
var skript = __skript;
var __handler = {};
var __raeder = {};

/** Meldet fn für ein Ereignis an; fn(daten, ereignis), daten ist das geparste JSON. */
function on(ereignis, fn) {
  if (!__handler[ereignis]) __handler[ereignis] = [];
  __handler[ereignis].push(fn);
}

/**
 * Definiert ein Wähl-Rad dieses Skripts. def wie bei Wheel ({title, bind, items:[{id, label, icon, sub}]});
 * jeder Eintrag ohne cmd ruft bei Wahl fn(pfad, id) auf ("id" oder "eltern/id").
 */
function rad(id, def, fn) {
  var voll = "js." + skript + "." + id;
  var items = def.items || [];
  for (var i = 0; i < items.length; i++) {
    if (!items[i].cmd) items[i].cmd = "@js:" + skript + "|" + id + "|" + items[i].id;
    var sub = items[i].sub || [];
    for (var j = 0; j < sub.length; j++) {
      if (!sub[j].cmd) sub[j].cmd = "@js:" + skript + "|" + id + "|" + items[i].id + "/" + sub[j].id;
    }
  }
  __raeder[id] = { fn: fn, json: JSON.stringify({ id: voll, title: def.title || id, bind: def.bind || "", items: items }) };
  api.wheelDefine(__raeder[id].json);
}

/** Öffnet ein mit rad() definiertes Rad; definiert es neu, da der Client Räder beim Verlassen der Welt vergisst. */
function radOeffnen(id) {
  if (!__raeder[id]) return;
  api.wheelDefine(__raeder[id].json);
  api.wheelOpen("js." + skript + "." + id);
}

// ---- vom Host gerufen

function __events() {
  return JSON.stringify(Object.keys(__handler));
}

function __dispatch(evt, json) {
  var l = __handler[evt];
  if (!l) return;
  var daten = json ? JSON.parse(json) : {};
  for (var i = 0; i < l.length; i++) l[i](daten, evt);
}

// spec "id|pfad": an fn aus rad(), sonst als Ereignis "rad" {rad, wahl}.
function __wheel(spec) {
  var k = spec.indexOf("|");
  var id = spec.substring(0, k), wahl = spec.substring(k + 1);
  if (__raeder[id] && __raeder[id].fn) __raeder[id].fn(wahl, id);
  else __dispatch("rad", JSON.stringify({ rad: id, wahl: wahl }));
}
