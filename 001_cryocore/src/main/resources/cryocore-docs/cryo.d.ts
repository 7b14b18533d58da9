// CryoCore: Typen für Modul-Skripte (main.js, test.js, weitere per require). Wird beim Serverstart nach types/cryo.d.ts kopiert.
// Rhino macht Java-Getter getX()/isX() zu Eigenschaften x; die Methoden selbst bleiben ebenfalls aufrufbar.
// In JS-Dateien: /** @type {CryoCore.ModuleExports} */ module.exports = {...} gibt setup(ctx) den Typ Ctx.

declare namespace CryoCore {
  // Spiel-Objekte des Hosts (Java), hier nicht genauer beschrieben.
  type ServerLevel = any; type ServerPlayer = any; type Entity = any; type ItemStack = any;
  type MinecraftServer = any; type Component = any; type BlockHitResult = any; type Player = any;
  /** Position: [x,y,z], Vec3 oder BlockPos. */
  type Pos = any;

  /** Bekannte Event-Namen (Events.NAMES). */
  type EventName =
    | "tick" | "playerInput" | "interactEntity" | "attackEntity" | "blockBreak"
    | "blockPlace" | "join" | "leave" | "chat" | "mount" | "dismount"
    | "rigLoaded" | "moduleLoaded"
    | "guiReady" | "guiEvent" | "key" | "packStatus"
    | "useBlock" | "blockClick"
    | "itemUse"
    | "itemDrop" | "itemPickup" | "itemFinish" | "itemCraft"
    | "entityDeath" | "entityDamage" | "respawn" | "dimensionChange"
    | "containerOpen" | "containerClose" | "teleport" | "projectileHit"
    | "explosion"
    | "command"
    | "chunkLoad" | "entitySpawn" | "jump"
    | "overlaySignal" | "wheel"
    | "navFertig" | "zoneEin" | "zoneAus";

  /**
   * Handler-Argumente je Ereignis, z. B. tick(tick), chat(spieler, text), blockBreak(spieler, pos, zustand),
   * guiEvent(spieler, fenster, element, art, wert), wheel(spieler, id, element), key(spieler, taste, gedrueckt),
   * zoneEin/zoneAus(spieler, id, modul), navFertig(ergebnis), rigLoaded(rig), moduleLoaded(name).
   * Ein wahrer Rückgabewert bricht abbrechbare Ereignisse ab.
   */
  type Handler = (...args: any[]) => any;

  /** Filter für on(name, handler, {...}); Tags mit '#'. */
  interface EventFilter {
    blocks?: string | string[]; items?: string | string[]; entities?: string | string[];
    /** Nur "empty" hat eigene Bedeutung; sonst muss ein Item in der Hand sein. */ hand?: string; sneaking?: boolean;
  }

  /** Zone: Quader {min, max} und/oder Kugel {center, radius}, optional level. */
  interface ZoneDef { min?: Pos; max?: Pos; center?: Pos; radius?: number; level?: string | ServerLevel; }

  /** Der Kontext eines Moduls. Sammelt alle Einhakpunkte und Hilfsfunktionen. */
  interface Ctx {
    readonly name: string;
    /** "cryo." + Modulname */ readonly tag: string;
    /** Transient module state. */ readonly state: any;
    /** Persistent module store. */ readonly store: any;
    /** Wie viele Mikrosekunden pro Tick dieses Modul verbrauchen darf (mindestens 100). */ budget: number;
    /** Saves the store right away. */ save(): void;
    zone(id: string, def: ZoneDef): void;
    zoneEntfernen(id: string): void;
    on(event: EventName, fn: Handler, filter?: EventFilter | null): void;
    /** When a player uses an item whose custom_data contains this key. fn(spieler, stack, treffer) */ onItemUse(customDataKey: string, fn: (player: ServerPlayer, stack: ItemStack, hit: any) => any): void;
    /** Registers the in-game command /cr <name>; fn(quelle, text), Rückgabe = Antworttext. */ command(name: string, fn: (source: any, text: string) => any): void;
    /** Call fn every ticks game ticks. Returns an id for cancel. */ every(ticks: number, fn: () => any): number;
    /** Call fn exactly once, after ticks game ticks. */ after(ticks: number, fn: () => any): number;
    cancel(id: number): void;
    setBudget(micros: number): void;
    /** Data recording: appends one JSON line to data-<module>.jsonl. */ record(kind: string, data: any): void;
    log(msg: any): void;
    warn(msg: any): void;
    /** Load a data file inside the module folder as JSON (e.g. "data/emoticons.json"). */ readJson(relPath: string): any;
    /** Read a file inside the module folder as raw text. */ readText(relPath: string): string;
  }

  /** module.exports von main.js; setup/teardown bekommen den Kontext. */
  interface ModuleExports {
    setup?(ctx: Ctx): void;
    teardown?(ctx: Ctx): void;
    /** Nur test.js: run(t, exports des geladenen Moduls oder null). */ run?(t: TestApi, exports: any): void;
    [key: string]: any;
  }

  /** API für test.js: t.check(bedingung, text). */
  interface TestApi {
    check(ok: boolean, text: string): void;
    /** Zahlen mit Toleranz 1e-6, sonst equals. */ eq(a: any, b: any, text: string): void;
    fail(text: string): void;
    log(text: any): void;
    /** Bezugspunkt für Tests. */ readonly origin: number[];
  }

  /** Das Skript-Objekt `cryo` – ein Objekt, alles Wichtige dran. Im Server-Thread. */
  interface Api {
    server(): MinecraftServer;
    /** Dimension per id ('overworld', 'nether', 'end' oder voll qualifiziert); leer = overworld. */ level(id?: string): ServerLevel;
    players(): ServerPlayer[];
    player(name: string): ServerPlayer | null;
    nearestPlayer(e: Entity, radius: number): ServerPlayer | null;
    /** Gibt dem Spieler etwas – im Inventar, sonst vor die Füße. */ giveItem(p: ServerPlayer, st: ItemStack): void;
    /** GUI-Fenster je Spieler – s. Gui. */ readonly gui: Gui;
    readonly zone: Zonen;
    readonly nav: Nav;
    /** Durchschnittliche Server-Tick-Dauer in ms – fürs Lastmessen. */ mspt(): number;
    /** Gesamte Tracker-Zeit seit dem letzten tick-Ende, in ms. */ trackerMs(): number;
    /** Genaue Uhr (ns). */ nanos(): number;
    /** Ein Check des laufenden Servers. */ health(): string;
    /** Version der JS-Engine. */ engine(): string;
    /** Aktueller Tickzähler der Module. */ now(): number;
    byTag(tag: string): Entity[];
    firstByTag(tag: string): Entity | null;
    countTag(tag: string): number;
    spawn(level: ServerLevel, x: number, y: number, z: number, snbt: string): Entity;
    /** Ein Serverbefehl (mit oder ohne führenden '/'). Erfolg: >= 1. */ run(command: string): number;
    /** Wie run, aber als Entity – für relative Koordinaten (~) und Zielauswahlen (@s). */ runAs(e: Entity, command: string): number;
    solid(level: ServerLevel, x: number, y: number, z: number): boolean;
    /** Oberkante des Blocks unter (x,y,z), maximal maxDrop weit; NaN, wo nichts ist oder der Chunk nicht geladen ist. */ groundY(level: ServerLevel, x: number, y: number, z: number, maxDrop: number): number;
    /** Frei = keine Blöcke mit Kollision im Quader. */ free(level: ServerLevel, x1: number, y1: number, z1: number, x2: number, y2: number, z2: number): boolean;
    /** Sichtstrahl gegen Blöcke mit Kollision; null, wenn nichts getroffen wird. */ raycast(level: ServerLevel, x1: number, y1: number, z1: number, x2: number, y2: number, z2: number): BlockHitResult | null;
    setBlock(level: ServerLevel, x: number, y: number, z: number, block: string, onlyIfAir: boolean): boolean;
    /** Entfernt den Block nur, wenn er exakt expected ist. true = stand (und ist weg). */ clearBlock(level: ServerLevel, x: number, y: number, z: number, expected: string): boolean;
    /** Zeichnet das Rig als PNG-Vorschau und gibt den Dateipfad zurück. */ snapshot(r: Rig): string;
    blockId(level: ServerLevel, x: number, y: number, z: number): string;
    /** Spielt den Ton id ('minecraft:ui.button.click' oder kurz) an der Stelle. */ sound(level: ServerLevel, x: number, y: number, z: number, id: string, vol: number, pitch: number): void;
    /** Einfache Partikel an einer Stelle (z.B. flame, heart, smoke). */ particle(level: ServerLevel, id: string, x: number, y: number, z: number, dx: number, dy: number, dz: number, speed: number, count: number): void;
    /** Vektor (x, y, z) – org.joml.Vector3d. */ vec(x: number, y: number, z: number): any;
    /** Drehung (yaw, pitch, roll) → Quaternion (org.joml.Quaternionf). */ rot(yaw: number, pitch: number, roll: number): any;
    /** Baut ein Rig des Moduls an (x, y, z) mit Drehung yaw; parts als JSON-String oder JS-Objekt. */ rig(module: string, level: ServerLevel, x: number, y: number, z: number, yaw: number, parts: any, fixed?: boolean): Rig;
    /** Alle Rigs eines Moduls (null = alle). */ rigs(module: string | null): Rig[];
    /** Geladene Rigs eines Moduls (null = alle) im horizontalen Abstand <= radius, nächstliegende zuerst. */ rigsNear(module: string | null, x: number, z: number, radius: number): Rig[];
    /** Ops-Chat der Module an/aus. */ opsChat(): boolean;
    /** Entities unter cryo-Tags als JSON: {"entities":N, "stufe":"gruen|gelb|rot", "rigs":N, "module":{...}}. */ entityStats(): string;
    /** Entity statisch setzen oder wieder freigeben. */ setStatic(e: Entity, on: boolean): void;
    /** Rig zur UUID (36 Zeichen) oder null. */ rigById(id: string): Rig | null;
    /** Gehört die Entity zu diesem Modul? (Tag cryo.<module>) */ owns(module: string, e: Entity): boolean;
    /** Welchem Modul gehört die Entity? Sonst null. */ ownerOf(e: Entity): string | null;
    /** Das Rig, an dem die Entity hängt, sonst null. */ rigOf(e: Entity): Rig | null;
    /** Actionbar (über der Hotbar). */ actionbar(p: ServerPlayer, text: string): void;
    /** Chat-Zeile. */ tell(p: ServerPlayer, text: string): void;
    /** JSON-Text → Komponente, sonst literal. */ component(text: string): Component;
    json(o: any): string;
    parse(json: string): any;
    /** Gemeinsame Map für alle Module (java.util.Map: get/put/remove). */ shared(): any;
    /** Java-Klasse per Name. */ java(className: string): any;
    log(msg: any): void;
    isOp(p: ServerPlayer): boolean;
  }

  /** Spieleroberfläche fürs Skript – Server-GUI-API plus CryoClient-Erkennung. */
  interface Gui {
    available(p: ServerPlayer): boolean;
    /** Welche GUI-Knoten/Features der Client gemeldet hat, als JSON. */ caps(p: ServerPlayer): string;
    /** Fähigkeitsprüfung anhand der gemeldeten "nodes" und "features". */ supports(p: ServerPlayer, name: string): boolean;
    /** Namen der Spieler mit CryoClient. */ players(): string[];
    /** Öffnet ein Fenster beim Spieler; Baum als JS-Objekt oder JSON-Zeichenkette. */ open(p: ServerPlayer, screen: string, tree: any): boolean;
    /** Sendet nur die geänderten Variablen; null entfernt eine Variable. Liefert die Zahl der gesendeten Einträge. */ vars(p: ServerPlayer, obj: { [name: string]: any }): number;
    /** Kamera. {target: entity, ...} kreist um das Ziel (Entity oder Rig); null gibt sie frei. */ camera(p: ServerPlayer, opts: { target: Entity | Rig; [k: string]: any } | null): boolean;
    /** Kamera-Roll (Querlage in Grad); ms ist die Übergangsdauer. */ roll(p: ServerPlayer, deg: number, ms: number): boolean;
    /** Dauer-Roll in Grad pro Sekunde. */ spin(p: ServerPlayer, degPerSec: number): boolean;
    /** Tastenmuster des aktuellen Moduls setzen; null/leer beendet die Beobachtung. */ watchKeys(p: ServerPlayer, keys: string | string[] | null, consume?: string | string[] | null): boolean;
    /** Definiert ein Radialmenü (JS-Objekt oder JSON); die Auswahl kommt als "wheel"-Ereignis zurück. */ wheel(p: ServerPlayer, def: any): boolean;
    /** Öffnet ein definiertes Radialmenü. */ wheelOpen(p: ServerPlayer, id: string): boolean;
    /** Schließt das Radialmenü. */ wheelClose(p: ServerPlayer): boolean;
    wheelRemove(p: ServerPlayer, id: string): boolean;
    overlayAvailable(p: ServerPlayer): boolean;
    /** Overlay (JSON mit op-Feld). */ overlay(p: ServerPlayer, json: string): boolean;
    /** Ist die Taste beim Spieler gerade gedrückt? */ keyDown(p: ServerPlayer, name: string): boolean;
    /** Zuletzt gemeldeter Status des Ressourcenpakets (leer, falls keiner). */ packStatus(p: ServerPlayer): string;
    close(p: ServerPlayer, screen?: string | null): void;
  }

  /** Benannte Zonen je Modul (cryo.zone); Betreten/Verlassen feuern zoneEin/zoneAus. */
  interface Zonen {
    /** Ids der Zonen eines Moduls. */ ids(modul: string): string[];
    /** War der Spieler beim letzten Tick in der Zone? */ drin(p: ServerPlayer, modul: string, id: string): boolean;
    /** Die Spieler, die gerade in der Zone sind. */ spieler(modul: string, id: string): ServerPlayer[];
    /** Liegt der Punkt in der Zone? */ enthaelt(modul: string, id: string, level: ServerLevel, x: number, y: number, z: number): boolean;
    info(): string;
  }

  /** Optionen der Wegsuche (Vorgaben in Klammern). */
  interface NavOptionen {
    sprung?: boolean; /* true */ tuer?: boolean; /* true */ wasser?: boolean; /* false */
    glatt?: boolean; /* true */ teilweise?: boolean; /* true */
    /** 0..12 (3) */ fall?: number; /** 50..40000 (6000) */ maxKnoten?: number;
    /** gewünschte synchrone Suchzeit, 0..20 ms (2) */ zeitMs?: number;
  }

  /** Ergebnis einer Suche; status "laeuft", solange sie in den folgenden Ticks weiterläuft. */
  interface NavErgebnis {
    id: number;
    status: "laeuft" | "fertig" | "teil" | "keinweg" | "zeit";
    weg: number[][]; knoten: number; ms: number; kosten: number; zwischengespeichert: boolean;
    wegJson(): string;
  }

  /** Der laufende Bewohnerweg (nav.folger). */
  interface NavFolger {
    ziel(pos: Pos): void;
    status(): string;
    ergebnis(): NavErgebnis | null;
    angekommen(pos: Pos): boolean;
    /** Gibt den nächsten Wegpunkt, oder null wenn es zur Zeit keinen gibt. Plant selbst nach. */ schritt(pos: Pos): number[] | null;
  }

  /** Wegfindung auf der Oberfläche, gedacht für Bewohner (cryo.nav); liest nur geladene Chunks. */
  interface Nav {
    /** Bodenhöhe unter einer Lotlinie, NaN wenn darunter kein Stand ist. */ stehhoehe(level: ServerLevel, x: number, y: number, z: number): number;
    /** Nächster begehbarer Stand im Umkreis von höchstens 8 Blöcken, nur im geladenen Land. */ naechster(level: ServerLevel, pos: Pos, radius: number): number[] | null;
    suche(level: ServerLevel, von: Pos, nach: Pos, optionen?: NavOptionen | null): NavErgebnis;
    /** Momentaufnahme der Zählwerke seit dem letzten Leeren. */ statistik(): string;
    /** Setzt die Zählwerke auf Null. */ statistikLeeren(): void;
    abbrechen(ergebnis: NavErgebnis): void;
    /** Erklärt in Worten, ob und warum ein Weg im Cache steht oder nicht. */ pruefeCache(level: ServerLevel, von: Pos, nach: Pos, optionen?: NavOptionen | null): string;
    folger(level: ServerLevel, optionen?: NavOptionen | null): NavFolger;
    laufende(): number;
    cacheLeeren(): void;
    info(): string;
  }

  /** Ein Rig aus Display-Teilen (cryo.rig, cryo.rigs, ...). */
  interface Rig {
    /** java.util.UUID; als Text: getId() oder String(rig.id). */ readonly id: any;
    getId(): string;
    readonly module: string;
    interpolation: number;
    data: string;
    readonly x: number; readonly y: number; readonly z: number;
    readonly yaw: number; readonly pitch: number; readonly roll: number;
    readonly root: Entity | null;
    readonly loaded: boolean;
    readonly fixed: boolean;
    /** Anzahl der Teile. */ readonly partCount: number;
    readonly seatCount: number;
    /** Setzt Yaw/Pitch/Roll; angewendet wird die Pose im nächsten Tick. */ pose(yaw: number, pitch: number, roll: number): void;
    /** Versetzt die Wurzel; bei statischen Rigs werden die Teile mitversetzt und aufgeweckt. */ move(x: number, y: number, z: number): void;
    /** Rig-lokal → Welt. */ toWorld(lx: number, ly: number, lz: number): number[];
    /** Teile mit Tag ein-/ausblenden. */ setHidden(tag: string, hidden: boolean, ticks: number): void;
    /** Die neue Spec wird in die gespeicherte der Teile mit Tag gemerged. */ setPart(tag: string, specJson: string, ticks: number): void;
    /** Ändert ein Teil per Index. */ setPartAt(index: number, specJson: string, ticks: number): void;
    /** Setzt die Basis-Pose der Teile mit Tag (from und Drehung, rig-lokal in Blöcken). */ setPartPose(tag: string, fx: number, fy: number, fz: number, yaw: number, pitch: number, roll: number, ticks: number): void;
    /** Setzt den Text der Text-Teile mit Tag. */ setText(tag: string, text: string, color: string | null): void;
    /** Setzt die Animation der Teile mit Tag; null oder leer löscht sie. */ setAnim(tag: string, specJson: string | null): void;
    /** Block der Teile mit Tag live tauschen. */ setBlock(tag: string, block: string): void;
    setBright(tag: string, bright: number): void;
    /** Entities der Teile, gefiltert nach Tag (null = alle). */ parts(tag: string | null): Entity[];
    /** Fügt einen Reitpunkt an (rig-lokal, Blöcke). Gibt den Index zurück. */ addSeat(lx: number, ly: number, lz: number): number;
    /** Reiter eines Platzes oder null. */ rider(i: number): Entity | null;
    /** Setzt e auf Platz i. */ seat(e: Entity, i: number): boolean;
    /** Nächster freie Platz ab start, -1 wenn voll. */ freeSeat(start: number): number;
    /** Setzt einen Passagier direkt auf die Wurzel. */ mount(e: Entity): boolean;
    /** Spieler, der auf der Wurzel reitet. */ driver(): Player | null;
    remove(): void;
  }
}

// Globale Namen im Modul-Scope (Modules.newScope / runFile).
/** Host-Objekt mit der Server-API. */
declare var cryo: CryoCore.Api;
/** Name des Moduls (bei test.js "<modul>:test"). */
declare var __module: string;
/** Ordner der laufenden Datei. */
declare var __dir: string;
/** Nur 'lib/...' oder './...' erlaubt; liefert module.exports der Datei. */
declare function require(id: string): any;
/** main.js muss module.exports setzen. */
declare var module: { exports: CryoCore.ModuleExports };
declare var exports: CryoCore.ModuleExports;
