package de.draneren.cryocore.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
	Syntaxzucker, der beim Parsen in reine box/button-Knoten umgeschrieben wird.
	
	Ein tabs-Knoten hat eine id, tabs (Text oder { id, text }) und selected (Startindex oder Kennung); jede Seite ist ein Kind
		und wird mit show="ui.<id> == i" sichtbar geschaltet.
	Ein choice-Knoten (options/value) wird ebenso zu einer Knopfreihe.
*/
final class Desugar {
  private Desugar() {}

  /** Fasst tabs zu einer box zusammen: Tab-Leiste plus per show geschaltete Seiten. */
  static JsonObject tabs(JsonObject o) {
    String tid = o.has("id") ? o.get("id").getAsString() : "tabs";
    JsonArray tabs = o.has("tabs") && o.get("tabs").isJsonArray() ? o.getAsJsonArray("tabs") : new JsonArray();
    int sel = selected(o.get("selected"), tabs);

    // The tab source keys are dropped and replaced by the generated row and pages.
    JsonObject box = copyWithout(o, "type", "tabs", "selected", "children", "id");
    box.addProperty("type", "box");
    box.addProperty("id", tid);
    // Auswahl als ui.<id> hinterlegen
    box.addProperty("initVar", "ui." + tid);
    box.addProperty("initVal", sel);

    JsonArray kids = new JsonArray();
    kids.add(buttonRow(tid, tabs, "tab", o.has("tabGap") ? o.get("tabGap").getAsInt() : 2));

    JsonArray pages = o.has("children") && o.get("children").isJsonArray() ? o.getAsJsonArray("children") : new JsonArray();
    for (int i = 0; i < pages.size(); i++) {
      if (!pages.get(i).isJsonObject()) continue;
      JsonObject page = pages.get(i).getAsJsonObject().deepCopy();
      // Every page stays in the tree; only the one whose index matches ui.<id> is shown.
      page.addProperty("show", "ui." + tid + " == " + i);   // nicht ausgewaehlte seite -> show false -> ausgelassen
      if (o.has("pageH")) page.addProperty("minH", o.get("pageH").getAsInt()); // Mindesthoehe jeder Seite
      kids.add(page);
    }
    box.add("children", kids);
    return box;
  }

  /** options/value als Knopfreihe: aktive Wahl ist primary, Klick setzt ui.<id> und meldet change. */
  static JsonObject choice(JsonObject o) {
    String cid = o.has("id") ? o.get("id").getAsString() : "choice";
    JsonArray opts = o.has("options") && o.get("options").isJsonArray() ? o.getAsJsonArray("options") : new JsonArray();
    int sel = selected(o.get("value"), opts);

    JsonObject row = buttonRow(cid, opts, "change", o.has("gap") ? o.get("gap").getAsInt() : 2);
    // Every other key of the choice node, including layout keys, moves onto the generated row.
    for (Map.Entry<String,JsonElement> e : o.entrySet()) { // uebrige Eigenschaften auf die Reihe uebernehmen
      if (!e.getKey().equals("type") && !e.getKey().equals("options") && !e.getKey().equals("value")
          && !e.getKey().equals("id") && !e.getKey().equals("gap")) row.add(e.getKey(), e.getValue());
    }
    row.addProperty("id", cid);
    row.addProperty("initVar", "ui." + cid);
    row.addProperty("initVal", sel);
    return row;
  }

  /** Eine Reihe mit je einer Schaltflaeche pro Eintrag. */
  private static JsonObject buttonRow(String gid, JsonArray items, String emit, int gap) {
    JsonObject row = new JsonObject();
    row.addProperty("type", "box");
    row.addProperty("dir", "row");
    row.addProperty("gap", gap);
    JsonArray btns = new JsonArray();
    for (int i = 0; i < items.size(); i++) {
      JsonElement it = items.get(i);
      // Items without an id use their text as id; objects without id or text fall back to an empty
      // string.
      String iid = it.isJsonObject() && it.getAsJsonObject().has("id")
          ? it.getAsJsonObject().get("id").getAsString() : text(it);
      String txt = it.isJsonObject() && it.getAsJsonObject().has("text")
          ? it.getAsJsonObject().get("text").getAsString() : text(it);
      JsonObject b = new JsonObject();
      b.addProperty("type", "button");
      // Button ids are the group id plus item id, so duplicate item ids give duplicate button ids.
      b.addProperty("id", gid + "." + iid);
      b.addProperty("text", txt);
      b.addProperty("grow", 1);
      // primary and set both use the index, so the highlight follows the ui variable written on
      // click.
      b.addProperty("primary", "ui." + gid + " == " + i);
      JsonObject set = new JsonObject();
      set.addProperty("var", "ui." + gid);
      // The variable holds the index while emitValue carries the item id.
      set.addProperty("value", i);
      b.add("set", set);
      b.addProperty("emit", emit);
      b.addProperty("emitId", gid);
      b.addProperty("emitValue", iid);
      btns.add(b);
    }
    row.add("children", btns);
    return row;
  }

  /** Startwahl zu einem Index: akzeptiert Zahl, Optionskennung oder Text, wenn nicht gefunden -> 0. */
  private static int selected(JsonElement sel, JsonArray items) {
    if (sel == null || sel.isJsonNull()) return 0;
    // Negative numbers become 0; a number above the item count is kept and then matches no page.
    if (sel.isJsonPrimitive() && sel.getAsJsonPrimitive().isNumber()) return Math.max(0, sel.getAsInt());
    // A non-primitive value such as an object makes getAsString throw here.
    String s = sel.getAsString();
    for (int i = 0; i < items.size(); i++) {
      JsonElement it = items.get(i);
      String iid = it.isJsonObject() && it.getAsJsonObject().has("id")
          ? it.getAsJsonObject().get("id").getAsString() : text(it);
      // Only ids are compared, so for object items with an id their text is not matched.
      if (iid.equals(s)) return i;
    }
    return 0;
  }

  private static String text(JsonElement e) {
    return e.isJsonPrimitive() ? e.getAsString() : "";
  }
  private static JsonObject copyWithout(JsonObject o, String... skip) {
    JsonObject r = new JsonObject();
    outer: for (Map.Entry<String,JsonElement> e : o.entrySet()) {
      for (String s : skip) if (e.getKey().equals(s)) continue outer;
      r.add(e.getKey(), e.getValue());
    }
    return r;
  }
}
