/*
 * Connects NeoForge server events to script handler functions registered by loaded modules, and
 * drives the per-tick core loop. Many subscribers skip the client side or non-player entities,
 * turn the game event into an event name plus arguments, and pass them to fire. They cancel the
 * game event when any handler returns a truthy value. fire walks each active module's handler list
 * for that name, applies any per-handler filter, and picks Engine.callOneOff or Engine.call
 * according to the ONE_OFF set. The server lifecycle subscribers load rigs, create folders, load
 * modules and start the watcher in a fixed order, and tick0 runs each core step except the script
 * tick event inside safe. Shared static state is the per-player tick of the last item use and the
 * per-area time of the last logged error.
 */
package de.draneren.cryocore;

import de.draneren.cryocore.shadow.mozilla.javascript.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;

/**
 * Verdrahtung: NeoForge-Events auf die Handler der Skript-Module.
 */
public final class Events {

    /** Bekannte Event-Namen. */
    static final Set<String> NAMES = Set.of(
        "tick", "playerInput", "interactEntity", "attackEntity", "blockBreak",
        "blockPlace", "join", "leave", "chat", "mount", "dismount",
        "rigLoaded", "moduleLoaded",
        "guiReady", "guiEvent", "key", "packStatus",
        "useBlock", "blockClick",
        "itemUse",
        "itemDrop", "itemPickup", "itemFinish", "itemCraft",
        "entityDeath", "entityDamage", "respawn", "dimensionChange",
        "containerOpen", "containerClose", "teleport", "projectileHit",
        "explosion",
        "command",
        "chunkLoad", "entitySpawn", "jump",
        "overlaySignal", "wheel",
        "navFertig", "zoneEin", "zoneAus");

    private Events() {}

    /**
     * Events, deren Handler ueber Engine.callOneOff statt Engine.call laufen.
     */
    private static final Set<String> ONE_OFF = Set.of("interactEntity", "attackEntity",
        "blockBreak", "blockPlace", "chat", "join", "leave", "mount", "dismount",
        "guiEvent", "guiReady", "key", "packStatus",
        "playerInput", "useBlock", "blockClick",
        "itemUse", "itemDrop", "itemPickup", "itemFinish", "itemCraft",
        "entityDeath", "entityDamage", "respawn", "dimensionChange",
        "containerOpen", "containerClose", "teleport", "projectileHit",
        "explosion", "command", "chunkLoad", "entitySpawn", "jump",
        "overlaySignal", "wheel",
        "navFertig", "zoneEin", "zoneAus");

    /** Feuert ein Event an alle abonnierten Handler aller aktiven Module.
     * true, wenn ein Handler das Event abgebrochen hat. */
    static boolean fire(String name, Object... args) {
        // ONE_OFF holds every name in NAMES except tick, rigLoaded and moduleLoaded, so tick and
        // moduleLoaded, and any name outside both sets, go through Engine.call.
        boolean oneOff = ONE_OFF.contains(name);
        // cancel is only ever set and never reset, and neither loop stops early, so every matching
        // handler runs even after one has cancelled; the result is an OR of all truthy returns.
        boolean cancel = false;
        // Iterating a copy means a handler that loads or unloads modules during dispatch does not
        // change the collection being walked; a module added this way gets the event only on a
        // later fire.
        for (CryoModule m : new ArrayList<>(Modules.MODULES.values())) {
            if (!m.active()) continue;
            List<Function> hs = m.handlers.get(name);
            // null means the module never subscribed to this name.
            if (hs == null) continue;
            // The handler list is copied as well, so handlers that subscribe or unsubscribe while
            // running only affect later fires.
            for (Function f : new ArrayList<>(hs)) {
                EventFilter fl = m.filters.get(f);
                if (fl != null && !fl.test(args)) continue;   // Filter verfehlt: Handler wird nicht aufgerufen
                // With three handlers where only the second returns a value Engine.truthy accepts,
                // all three still run and fire returns true.
                if (Engine.truthy(oneOff ? Engine.callOneOff(m, f, args) : Engine.call(m, f, args)))
                    cancel = true;
            }
        }
        // Callers cancel their game event when this is true; for tick, moduleLoaded, itemPickup,
        // jump and others the result is ignored.
        return cancel;
    }

    /** Hat irgendein aktives Modul diesen Event-Namen abonniert? (Spar-Guard) */
    static boolean has(String name) {
        // Unlike fire, this reads the live collection without copying and ignores filters, so true
        // only means some active module holds a non-empty list, not that a handler will actually
        // run; callers use it before computing arguments such as block states.
        for (CryoModule m : Modules.MODULES.values()) {
            if (!m.active()) continue;
            List<Function> hs = m.handlers.get(name);
            if (hs != null && !hs.isEmpty()) return true;
        }
        return false;
    }

    /** rigLoaded nur an das Modul, dem der Rig gehoert. */
    static void fireRigLoaded(Rig r) {
        // Looked up by the rig's module name; a rig whose module is missing or inactive gets no
        // event.
        CryoModule m = Modules.MODULES.get(r.module);
        if (m == null || !m.active()) return;
        List<Function> hs = m.handlers.get("rigLoaded");
        if (hs == null) return;
        // No filters are consulted and the return values are discarded, so rigLoaded handlers
        // cannot cancel anything.
        for (Function f : new ArrayList<>(hs)) Engine.call(m, f, r);
    }

    /** moduleLoaded an ALLE aktiven Module. */
    static void fireModuleLoaded(CryoModule neu) {
        // Goes through the generic fire, so filters apply and the new module itself also receives
        // its own name if it is already active.
        fire("moduleLoaded", neu.name);
    }

    // --- Server-Lebenszyklus ---

    /** Vor dem Serverstart: gespeicherte Rigs einlesen. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void aboutToStart(net.neoforged.neoforge.event.server.ServerAboutToStartEvent e) {
        // Runs before started, so saved rigs exist when modules load there and can be reported
        // through rigLoaded.
        Rig.loadSaved();
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void started(net.neoforged.neoforge.event.server.ServerStartedEvent e) {
        // Set before anything else because tick returns early while SERVER is null.
        CryoCore.SERVER = e.getServer();
        // A failure creating any folder or writing Docs is only logged; module loading below runs
        // regardless.
        try {
            java.nio.file.Files.createDirectories(Modules.modulesDir());
            java.nio.file.Files.createDirectories(Modules.libDir());
            java.nio.file.Files.createDirectories(Modules.dataDir());
            java.nio.file.Files.createDirectories(CryoCore.ROOT.resolve("types"));
            Docs.write();
        } catch (Exception ex) { CryoCore.LOG.error("CryoCore-Ordner nicht anlegbar", ex); }
        // Modules load before the rigLoaded catch-up below so that their rigLoaded handlers are
        // already registered.
        Modules.loadAll();
        // rigLoaded fuer alle bereits geladenen Rigs
        for (Rig r : new ArrayList<>(Rig.ALL.values())) if (r.isLoaded()) fireRigLoaded(r);
        // The watcher starts last, after the initial load and the rigLoaded catch-up.
        Modules.startWatcher();
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void stopping(net.neoforged.neoforge.event.server.ServerStoppingEvent e) {
        // Modules are unloaded first, then rigs are saved, then the tag index is cleared.
        Modules.unloadAll();
        Rig.save();
        TagIndex.clear();
    }

    // --- Commands ---

    @net.neoforged.bus.api.SubscribeEvent
    public static void commands(net.neoforged.neoforge.event.RegisterCommandsEvent e) {
        Commands.register(e.getDispatcher());
    }

    // --- Tick: der Kern-Takt der Rig-Physik ---

    @net.neoforged.bus.api.SubscribeEvent
    public static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        // Ticks that arrive before started has set SERVER run no core step.
        if (CryoCore.SERVER == null) return;
        long t0 = System.nanoTime();
        // The finally adds the elapsed nanoseconds to Health.cryoNs even when tick0 throws
        // something safe does not catch.
        try { tick0(); } finally { Health.cryoNs += System.nanoTime() - t0; }
    }

    /** Der Takt. Die Kern-Schritte laufen einzeln in safe(). */
    private static void tick0() {
        // Modules.tick runs first, then the script tick event, then Rig.tickAll, so tick handlers
        // see rig state from before this tick's rig update.
        safe("Modules.tick", Modules::tick);
        // Fired outside safe, with the current Modules.tick value as the only argument.
        fire("tick", Modules.tick);
        safe("Rig.tickAll", Rig::tickAll);
        // Example: saveIfDirty runs at Modules.tick 200 and 300 but not at 250; a value of 0 also
        // qualifies.
        if (Modules.tick % 100 == 0) safe("Rig.save", Rig::saveIfDirty);   // alle 100 Ticks geaenderte Rigs sichern
        safe("Zonen.tick", Zonen::tick);
        safe("Nav.tick", Nav::tick);
        safe("Ext.tick", Ext::tick);
        // endTick and Protect.flush come after every other step, so they run after all of this
        // tick's changes.
        safe("Modules.endTick", Modules::endTick);
        safe("Protect.flush", Protect::flush);
    }

    /** Zeitpunkt des letzten gemeldeten Fehlers je Bereich. */
    private static final Map<String, Long> LAST_FAIL = new HashMap<>();

    /** Fuehrt r aus und faengt RuntimeException und StackOverflowError ab;
     * je Bereich wird hoechstens alle 10 s ein Fehler geloggt. */
    static void safe(String where, Runnable r) {
        // Only RuntimeException and StackOverflowError are caught; any other Error propagates to
        // the caller.
        try { r.run(); } catch (RuntimeException | StackOverflowError e) {
            long jetzt = System.currentTimeMillis();
            // The timestamp changes only when an error is logged, so the 10 s window starts at the
            // last logged error: failures at 0 s, 4 s and 11 s log the first and the third.
            Long l = LAST_FAIL.get(where);
            if (l == null || jetzt - l > 10_000) {
                LAST_FAIL.put(where, jetzt);
                CryoCore.LOG.error("CryoCore: Fehler im Kern ({}) – abgefangen", where, e);
                // Gson.toJson turns the error text into a quoted, escaped JSON string, which is
                // parsed and printed again as the "fehler" value; where and the timestamp are
                // inserted as they are.
                Log.line("kern-fehler.jsonl", "{\"t\":\"" + java.time.Instant.now()
                    + "\",\"wo\":\"" + where + "\",\"fehler\":"
                    + String.valueOf(com.google.gson.JsonParser.parseString(
                        new com.google.gson.Gson().toJson(String.valueOf(e)))) + "}");
            }
        }
    }

    /** Statische Entities ({@code /cryo opt static}) lassen ihren Tick aus, solange Static.skip es erlaubt. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void entityTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Pre e) {
        // Static.skip is only asked for entities Static.is reports as static; cancelling the Pre
        // event drops that entity's tick.
        if (Static.is(e.getEntity()) && Static.skip(e.getEntity())) e.setCanceled(true);
    }

    // --- Input: Gamepad-/Tastatur-Eingabe des Spielers ---

    /** Feuert playerInput, aber nur auf dem Server-Thread. */
    public static void inputChanged(net.minecraft.server.level.ServerPlayer p,
                                    net.minecraft.world.entity.player.Input now,
                                    net.minecraft.world.entity.player.Input before) {
        // Calls from another thread, or before the server has started, are dropped without firing.
        if (CryoCore.SERVER == null || !CryoCore.SERVER.isSameThread()) return;
        fire("playerInput", p, now, before);
    }

    // --- Items ---

    @net.neoforged.bus.api.SubscribeEvent
    public static void rightClickItem(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem e) {
        // Only server players are handled; other entities pass through untouched.
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // The event arrives once per hand; handling only the main hand lets one use reach scripts
        // once.
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        // Item handlers matched by custom-data keys run first; if they match or cancel, the
        // short-circuit skips the generic itemUse event.
        if (itemUse(p, e.getItemStack(), null) || fire("itemUse", p, e.getItemStack()))
            e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void rightClickBlock(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        // The hit result is passed to item handlers here, while rightClickItem passes null, so
        // handlers can tell a block click from a use in the air.
        boolean cancel = itemUse(p, e.getItemStack(), e.getHitVec());
        // useBlock fires only if no item handler claimed the click, and has is checked first so
        // the block state is not read for nothing.
        if (!cancel && has("useBlock"))
            cancel = fire("useBlock", p, e.getPos(), p.level().getBlockState(e.getPos()),
                e.getHitVec(), e.getItemStack());
        if (cancel) {
            // Along with cancelling, SUCCESS is set as the interaction result reported back.
            e.setCanceled(true); e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void leftClickBlock(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock e) {
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // Only the START action fires, so one click reaches blockClick handlers once even if the
        // event repeats for later actions.
        if (e.getAction() == net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
                .LeftClickBlock.Action.START
                && has("blockClick")
                && fire("blockClick", p, e.getPos(), p.level().getBlockState(e.getPos()), e.getItemStack()))
            e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void itemToss(net.neoforged.neoforge.event.entity.item.ItemTossEvent e) {
        if (!(e.getPlayer() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // has guards fire; handlers receive the stack held by the tossed item entity.
        if (has("itemDrop") && fire("itemDrop", p, e.getEntity().getItem())) e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void itemPickup(
            net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Post e) {
        // This is the Post event, so the fire result is ignored and handlers cannot cancel; they
        // get the stack as it was before pickup.
        if (e.getPlayer() instanceof net.minecraft.server.level.ServerPlayer p
                && has("itemPickup"))
            fire("itemPickup", p, e.getOriginalStack());
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void itemFinish(
            net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish e) {
        // Any living entity on the server qualifies, not only players.
        if (e.getEntity().level().isClientSide()) return;
        if (has("itemFinish")) fire("itemFinish", e.getEntity(), e.getItem());
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void itemCraft(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.ItemCraftedEvent e) {
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // Handlers get the crafted result stack; the return value is ignored.
        if (has("itemCraft")) fire("itemCraft", p, e.getCrafting());
    }

    // --- Weltereignisse ---

    @net.neoforged.bus.api.SubscribeEvent
    public static void entityDeath(
            net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        if (e.getEntity().level().isClientSide()) return;
        // A cancel vote from any handler cancels the death event.
        if (has("entityDeath") && fire("entityDeath", e.getEntity(), e.getSource()))
            e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void entityDamage(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        if (e.getEntity().level().isClientSide()) return;
        // Handlers receive the entity, the damage source and the incoming amount, and can cancel
        // the damage event.
        if (has("entityDamage") && fire("entityDamage", e.getEntity(), e.getSource(), e.getAmount()))
            e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void respawn(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) {
        // No has guard and no cancel; every respawning server player is reported.
        if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) fire("respawn", p);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void dimensionChange(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent e) {
        // Dimensions are passed as identifier strings, e.g. from "minecraft:overworld" to
        // "minecraft:the_nether".
        if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)
            fire("dimensionChange", p,
                e.getFrom().identifier().toString(), e.getTo().identifier().toString());
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void containerOpen(
            net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open e) {
        if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p
                && has("containerOpen"))
            fire("containerOpen", p, e.getContainer());
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void containerClose(
            net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close e) {
        if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p
                && has("containerClose"))
            fire("containerClose", p, e.getContainer());
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void teleport(
            net.neoforged.neoforge.event.entity.EntityTeleportEvent e) {
        if (e.getEntity().level().isClientSide()) return;
        // The target position is passed as three separate coordinates.
        if (has("teleport") && fire("teleport", e.getEntity(),
                e.getTargetX(), e.getTargetY(), e.getTargetZ()))
            e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void projectileHit(
            net.neoforged.neoforge.event.entity.ProjectileImpactEvent e) {
        if (e.getEntity().level().isClientSide()) return;
        if (has("projectileHit") && fire("projectileHit", e.getProjectile(), e.getRayTraceResult()))
            e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void explosion(
            net.neoforged.neoforge.event.level.ExplosionEvent.Start e) {
        if (e.getLevel().isClientSide()) return;
        // Handlers get the level and the explosion and can cancel the Start event.
        if (has("explosion") && fire("explosion", e.getLevel(), e.getExplosion()))
            e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void command(
            net.neoforged.neoforge.event.CommandEvent e) {
        // Checked first so the parse results are only read when some module listens.
        if (!has("command")) return;
        // Handlers receive the source entity and the full command text as typed.
        var src = e.getParseResults().getContext().getSource();
        // getEntity() ist null bei der Konsole; der Handler entscheidet
        if (fire("command", src.getEntity(), e.getParseResults().getReader().getString()))
            e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void chunkLoad(
            net.neoforged.neoforge.event.level.ChunkEvent.Load e) {
        // Non-server levels are skipped; isNewChunk lets handlers tell a freshly generated chunk
        // from a reloaded one.
        if (!(e.getLevel() instanceof net.minecraft.server.level.ServerLevel lv)) return;
        if (has("chunkLoad")) fire("chunkLoad", lv, e.getChunk().getPos(), e.isNewChunk());
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void jump(
            net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent e) {
        if (e.getEntity().level().isClientSide()) return;
        // The fire result is ignored, so jump handlers cannot cancel.
        if (has("jump")) fire("jump", e.getEntity());
    }

    /**
     * Ruft die Item-Handler aller aktiven Module fuer die CUSTOM_DATA-Schluessel
     * des Stacks auf, hoechstens einmal je Spieler und Tick. Gemeinsamer Kern von
     * rightClickItem/rightClickBlock. true, wenn ein Handler zustaendig war
     * oder abgebrochen hat.
     */
    private static boolean itemUse(net.minecraft.server.level.ServerPlayer p,
            net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.phys.BlockHitResult hit) {
        // Stacks without custom data never reach item handlers and return false, leaving callers
        // free to fire their generic events.
        var cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        // je Spieler hoechstens ein Aufruf pro Tick
        Long last = LAST_USE.get(p.getUUID());
        // Example: a call at tick 500 that matches a handler stores 500; a second call in tick 500
        // for the same player returns false at once, so one click does not run the handlers twice.
        if (last != null && last == Modules.tick) return false;
        boolean cancel = false, any = false;
        java.util.Set<String> keys = cd.copyTag().keySet();
        for (CryoModule m : new ArrayList<>(Modules.MODULES.values())) {
            if (!m.active()) continue;
            // Each top-level custom-data key is matched on its own, so a handler registered under
            // two keys that both appear on the stack runs twice.
            for (String k : keys) {
                List<Function> hs = m.itemHandlers.get(k);
                if (hs == null) continue;
                // any becomes true as soon as a module has a list for a key, even if no handler in
                // it votes to cancel.
                any = true;
                for (Function f : new ArrayList<>(hs))
                    if (Engine.truthy(Engine.callOneOff(m, f, p, stack, hit))) cancel = true;
            }
        }
        // Tick nur merken, wenn ein Handler zustaendig war
        if (any) LAST_USE.put(p.getUUID(), Modules.tick);
        // Returning true on any match makes both callers cancel the vanilla use for every
        // script-handled item and skip their generic events.
        return cancel || any;
    }

    /** Tick der letzten Item-Nutzung je Spieler. */
    private static final java.util.Map<java.util.UUID, Long> LAST_USE = new java.util.HashMap<>();

    // --- Spieler-Interaktion ---

    @net.neoforged.bus.api.SubscribeEvent
    public static void interactEntity(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract e) {
        // Event kommt je Hand; nur die Haupthand zaehlt
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // Fired for every main-hand interaction with an entity; a cancel vote cancels it.
        if (fire("interactEntity", p, e.getTarget())) e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void attackEntity(
            net.neoforged.neoforge.event.entity.player.AttackEntityEvent e) {
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        if (fire("attackEntity", p, e.getTarget())) e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void blockBreak(
            net.neoforged.neoforge.event.level.block.BreakBlockEvent e) {
        if (!(e.getPlayer() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // Only breaks by server players fire; handlers get the position and the block state.
        if (fire("blockBreak", p, e.getPos(), e.getState())) e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void blockPlace(
            net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent e) {
        // No side or player check: the placing entity is passed as the event reports it.
        if (fire("blockPlace", e.getEntity(), e.getPos(), e.getPlacedBlock()))
            e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void join(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        fire("join", e.getEntity());
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void leave(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Clearing the entry keeps LAST_USE from growing with players who have left.
        LAST_USE.remove(e.getEntity().getUUID());
        Gui.left(e.getEntity().getUUID());
        // leave handlers run before dismountOnLeave, so they still see the player riding.
        fire("leave", e.getEntity());
        // Wrapped in safe so a failure here is logged at most every 10 s and does not escape the
        // logout event.
        safe("leave-fahrzeug", () -> dismountOnLeave(e));
    }

    /** Ausloggen in einem cryo-Fahrzeug: der Spieler steigt ab und wird, wenn
     * der Rig geladen ist, zu ihm gesetzt. Das Fahrzeug bleibt in der Welt. */
    private static void dismountOnLeave(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        if (!p.isPassenger()) return;
        // nur bei Fahrzeugen mit cryo.-Tag
        if (!p.getRootVehicle().entityTags().stream().anyMatch(t -> t.startsWith("cryo."))) return;
        // The rig is looked up from the direct vehicle, while the tag test above checks the root
        // vehicle.
        Rig r = Api.INSTANCE.rigOf(p.getVehicle());
        p.stopRiding();
        // The player is placed 0.1 above the rig's position; if no rig is found or it is not
        // loaded, the player stays where stopRiding left them.
        if (r != null && r.isLoaded())
            p.teleportTo(r.getX(), r.getY() + 0.1, r.getZ());
        // "?" is logged in place of the module name when no rig was found.
        CryoCore.LOG.info("CryoCore: {} beim Ausloggen von {} abgestiegen (Fahrzeug bleibt in der Welt)",
            p.getGameProfile().name(), r == null ? "?" : r.module);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void chat(net.neoforged.neoforge.event.ServerChatEvent e) {
        if (fire("chat", e.getPlayer(), e.getRawText())) e.setCanceled(true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void mount(net.neoforged.neoforge.event.entity.EntityMountEvent e) {
        if (e.getLevel().isClientSide()) return;
        // One mount event is split into two script names by isMounting; both get the rider first,
        // then the mounted entity.
        boolean cancel = e.isMounting()
            ? fire("mount", e.getEntityMounting(), e.getEntityBeingMounted())
            : fire("dismount", e.getEntityMounting(), e.getEntityBeingMounted());
        if (cancel) e.setCanceled(true);
    }

    // --- Ein-/Ausklinken: Rig wiederherstellen + Entities statisch setzen ---

    @net.neoforged.bus.api.SubscribeEvent
    public static void entityJoin(
            net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // Client-level joins are ignored; the work runs in safe so a failure is logged
        // rate-limited instead of escaping into the join event.
        if (!(e.getLevel() instanceof net.minecraft.server.level.ServerLevel)) return;
        safe("entityJoin", () -> entityJoin0(e));
    }

    /**
     * Steps run in a fixed order; an entity taken over by Rig.onJoin or cancelled through
     * entitySpawn returns early and is never added to the tag index or made static.
     */
    private static void entityJoin0(
            net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // 1) Rig.onJoin uebernimmt die Entity -> Join abbrechen
        if (Rig.onJoin(e.getEntity())) { e.setCanceled(true); return; }
        // 1b) neu gespawnte Nicht-Spieler (nicht von der Platte geladen) -> entitySpawn
        if (!(e.getEntity() instanceof net.minecraft.world.entity.player.Player)
                && !e.loadedFromDisk() && has("entitySpawn")
                && fire("entitySpawn", e.getEntity())) {
            // A cancel vote from an entitySpawn handler keeps the entity out of the level.
            e.setCanceled(true); return;
        }
        // 2) Tag-Index
        TagIndex.join(e.getEntity());
        // 2b) statisch setzen
        net.minecraft.world.entity.Entity en = e.getEntity();
        // The cryo.static tag is checked before the player test, so a tagged player also becomes
        // static.
        if (en.entityTags().contains("cryo.static"))            // markierte Entities sofort statisch
            Static.set(en, true);
        else if (!(en instanceof net.minecraft.world.entity.player.Player)) {
            java.util.UUID acc = Rig.accessoryOf(en);           // Rig, zu dem die Entity als Zubehoer gehoert
            // An accessory whose rig id is not in Rig.ALL stays dynamic.
            Rig r = acc == null ? null : Rig.ALL.get(acc);
            // nur Zubehoer eines festen Rigs, das nicht selbst reitet
            if (r != null && r.isFixed() && en.getVehicle() == null)
                Static.set(en, true);
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void entityLeave(
            net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent e) {
        if (!(e.getLevel() instanceof net.minecraft.server.level.ServerLevel)) return;
        // Same pattern as entityJoin: server levels only, inside safe.
        safe("entityLeave", () -> entityLeave0(e));
    }

    /**
     * Mirrors the join steps: the tag index entry goes first, the static flag is cleared for every
     * leaving entity whether it was static or not, and the rig is notified last.
     */
    private static void entityLeave0(
            net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent e) {
        TagIndex.leave(e.getEntity());
        Static.set(e.getEntity(), false);
        Rig.onLeave(e.getEntity());
    }
}
