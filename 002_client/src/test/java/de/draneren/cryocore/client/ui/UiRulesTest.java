/*
 * Parses window JSON into Node trees and checks the rules of the UI language. It covers expression
 * parsing and evaluation, row and column layout against a 400×300 screen, template rendering from
 * a Scope, desugaring of tabs and choice into boxes and buttons, and theme push and pop on shared
 * statics. It also covers merging into the global Vars instance.
 */
package de.draneren.cryocore.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import de.draneren.cryocore.client.Vars;
import net.minecraft.client.gui.Font;

/** Rules of the window language: expressions, layout, templates, desugaring, themes, variables. */
class UiRulesTest {
    static Node node(String json) { return Node.parse(JsonParser.parseString(json)); }

    /**
     * A missing number reads as 0 and a missing text as null.
     */
    static Scope scope(Map<String, Double> nums, Map<String, String> texts) {
        return new Scope() {
            public double num(String id) { return nums.getOrDefault(id, 0.0); }
            public String text(String id) { return texts.get(id); }
        };
    }

    @Test
    void expressions() {
        Map<String, Double> v = Map.of("a", 2.0, "b", 0.0, "x", 9.0);
        // Multiplication binds first and unary minus works on its own: 1 + 6 + 2 = 9.
        assertEquals(9, Expr.compile("1 + 2 * 3 - -2").eval(v::get));
        assertEquals(0, Expr.compile("10 / b + 7 % b").eval(v::get)); // division by zero gives 0
        // Comparisons and logic give 1 or 0. a > 1 and !b are both 1, so the || with x is 1.
        assertEquals(1, Expr.compile("a > 1 && !b || x").eval(v::get));
        // && stops at a false left side, so y is never looked up.
        assertEquals(0, Expr.compile("b && y").eval(n -> { if (n.equals("y")) throw new AssertionError(); return v.get(n); }));
        assertEquals(5, Expr.compile("clamp(x, 0, 5)").eval(v::get));
        assertEquals(2, Expr.compile("round(2.5)").eval(v::get)); // half to even
        // Function names and literals are left out; variables come back in the order they appear.
        assertEquals(List.of("a", "b"), Expr.names("a + max(b, 2)"));
        for (String bad : new String[]{"1 2", "foo(1)", "min(1)", "(1", "2 +"})
            assertThrows(Expr.ParseException.class, () -> Expr.compile(bad), bad);
    }

    @Test
    void layoutGrowJustifyAnchorAndHiddenChildren() {
        Node row = node("{\"dir\":\"row\",\"w\":100,\"anchor\":\"top-left\",\"margin\":5,\"children\":["
                + "{\"type\":\"button\",\"w\":30,\"grow\":1},{\"type\":\"button\",\"w\":30,\"grow\":1},{\"type\":\"button\",\"w\":30,\"grow\":1}]}");
        new Layout(new Font()).run(row, 400, 300);
        // Inside margin 5 the three growing buttons share the width of 100 with no gap: 100/3
        // gives 33, 33 and 34, the last taking the remainder. This puts them at x 5, 38 and 71.
        assertEquals(List.of(5, 5, 38, 71), List.of(row.x, row.kids.get(0).x, row.kids.get(1).x, row.kids.get(2).x));
        assertEquals(List.of(33, 33, 34, 20), List.of(row.kids.get(0).w, row.kids.get(1).w, row.kids.get(2).w, row.kids.get(2).h));

        Node col = node("{\"h\":100,\"gap\":2,\"justify\":\"center\",\"anchor\":\"bottom-right\",\"margin\":0,\"children\":["
                + "{\"type\":\"text\",\"text\":\"a\"},{\"type\":\"text\",\"text\":\"b\",\"show\":false},{\"type\":\"text\",\"text\":\"cc\"}]}");
        new Layout(new Font()).run(col, 400, 300);
        // With anchor bottom-right and height 100, y is 300 - 100 = 200. The hidden "b" takes no
        // space. "a" (9) + gap (2) + "cc" (9) = 20, so centring adds (100 - 20)/2 = 40, putting a
        // at 240 and cc at 251.
        assertEquals(List.of(388, 200, 240, 251), List.of(col.x, col.y, col.kids.get(0).y, col.kids.get(2).y));
    }

    @Test
    void templates() {
        Scope sc = scope(Map.of("hp", 12.345, "anteil", 0.456, "zeit", 125.0, "n", 2.9997), Map.of("name", "Ana"));
        // The formats trace as follows: |1 gives 12.3, pct gives 0.456 → 46%, mmss gives 125 →
        // 2:05, plain n gives 2.9997 → 3, an expression gives 2.5, and |2 on 0.114 gives 0.11.
        assertEquals("Ana: 12.3 HP, 46%, 2:05, 3, 2.5, 0.11",
                Template.compile("{name}: {hp|1} HP, {anteil|pct}, {zeit|mmss}, {n}, {n - 0.4997}, {anteil / 4|2}").render(sc));
        assertFalse(Template.compile("ohne Klammern").dynamic());
        assertThrows(Expr.ParseException.class, () -> Template.compile("offen {hp"));
        // A template that will not parse inside a node becomes warning text instead of throwing.
        assertTrue(node("{\"type\":\"text\",\"text\":\"{1 +}\"}").text.startsWith("⚠"));
    }

    @Test
    void tabsAndChoiceBecomeBoxesAndButtons() {
        JsonObject t = Desugar.tabs(JsonParser.parseString("{\"type\":\"tabs\",\"id\":\"t\",\"tabs\":[\"A\",{\"id\":\"b\",\"text\":\"B\"}],"
                + "\"selected\":\"b\",\"children\":[{\"type\":\"text\",\"text\":\"p0\"},{\"type\":\"text\",\"text\":\"p1\"}]}").getAsJsonObject());
        assertEquals("box", t.get("type").getAsString());
        // initVal is the index of the selected tab "b", which is 1.
        assertEquals(1, t.get("initVal").getAsInt());
        JsonObject b = t.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(1).getAsJsonObject();
        // Each tab button gets the id "t.<tab id>", sets ui.t to its index, is marked primary
        // while selected, and emits the tab id.
        assertEquals("{\"type\":\"button\",\"id\":\"t.b\",\"text\":\"B\",\"grow\":1,\"primary\":\"ui.t == 1\",\"set\":{\"var\":\"ui.t\",\"value\":1},"
                + "\"emit\":\"tab\",\"emitId\":\"t\",\"emitValue\":\"b\"}", b.toString());
        // The first child is the button row, so page i is child i + 1 and shows only when ui.t ==
        // i.
        assertEquals("ui.t == 0", t.getAsJsonArray("children").get(1).getAsJsonObject().get("show").getAsString());

        Node tabs = Node.parse(t);
        tabs.resolve(scope(Map.of("ui.t", 1.0), Map.of()));
        // With ui.t = 1, the button row and page 1 are visible and page 0 is hidden.
        assertEquals(List.of(true, false, true), List.of(tabs.kids.get(0).visible, tabs.kids.get(1).visible, tabs.kids.get(2).visible));

        JsonObject c = Desugar.choice(JsonParser.parseString("{\"type\":\"choice\",\"id\":\"c\",\"options\":[\"x\",\"y\"],\"value\":\"zz\",\"gap\":4,\"grow\":1}")
                .getAsJsonObject());
        // Choice becomes a row box that keeps gap, grow and id. The value "zz" is not an option,
        // so initVal falls back to 0.
        assertEquals(List.of("box", "row", "4", "1", "c", "0"), List.of(c.get("type").getAsString(), c.get("dir").getAsString(),
                c.get("gap").getAsString(), c.get("grow").getAsString(), c.get("id").getAsString(), c.get("initVal").getAsString()));
        assertEquals("change", c.getAsJsonArray("children").get(1).getAsJsonObject().get("emit").getAsString());
    }

    @Test
    void themePresetsOverridesAndRestore() {
        // Theme state lives in statics, so the values are saved first to check that pop restores
        // them.
        int text = Draw.TEXT, pr = Theme.panelRadius;
        // push returns the state to hand back to pop; pops must go in reverse order.
        Theme.State s = Theme.push(node("{\"theme\":\"Cockpit\"}"));
        assertEquals(List.of(0xFFFFC040, 0xFFFFB000, 0, 1), List.of(Draw.TEXT, Draw.ACCENT, Theme.panelRadius, Theme.stripe ? 1 : 0));
        Theme.State s2 = Theme.push(node("{\"theme\":{\"base\":\"neon\",\"text\":\"#112233\",\"btn\":\"#404040\",\"radius\":7}}"));
        // A theme object takes a preset as its base and overrides parts of it. A six-digit colour
        // gets full alpha. The button hover is derived from btn, and 0x40 becomes 0x56 per
        // channel. The single radius sets both panel and button radius.
        assertEquals(List.of(0xFF112233, 0xFF00E5FF, 0xFF565656, 7, 7),
                List.of(Draw.TEXT, Draw.ACCENT, Draw.BTN_HOVER, Theme.panelRadius, Theme.btnRadius));
        Theme.pop(s2);
        assertEquals(0xFFFFC040, Draw.TEXT);
        Theme.pop(s);
        assertEquals(List.of(text, pr), List.of(Draw.TEXT, Theme.panelRadius));
        Theme.State s3 = Theme.push(node("{\"theme\":\"gibtsnicht\"}"));
        assertEquals(0xFFE8ECF4, Draw.TEXT); // unknown names fall back to "dunkel"
        Theme.pop(s3);
        // A node without a theme pushes nothing and returns null.
        assertNull(Theme.push(node("{}")));
    }

    @Test
    void varsMerge() {
        // Vars is one global instance, so the keys carry a vt. prefix to stay apart from other
        // data.
        Vars v = Vars.INSTANCE;
        v.merge("{\"vt.n\":3,\"vt.b\":true,\"vt.s\":\"abc\",\"vt.o\":{\"x\":1}}");
        // true reads as 1; strings and objects read as 0.
        assertEquals(List.of(3.0, 1.0, 0.0, 0.0), List.of(v.num("vt.n"), v.num("vt.b"), v.num("vt.s"), v.num("vt.o")));
        assertEquals("abc", v.text("vt.s"));
        assertNull(v.text("vt.o"));
        v.setLocal("vt.n", 5);
        assertEquals(3.0, v.num("vt.n")); // the server value wins over a local one
        v.merge("{\"vt.n\":null,\"vt.b\":null,\"vt.s\":null}");
        // null removes the server value, which brings the local 5 back; b has no local value and
        // falls to 0.
        assertEquals(List.of(5.0, 0.0), List.of(v.num("vt.n"), v.num("vt.b")));
        assertNull(v.text("vt.s"));
        v.merge("[1]"); // not an object: ignored
    }
}
