// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a mod's main class; value is the mod id. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
    /** Sides the mod loads on; empty means both. */
    net.neoforged.api.distmarker.Dist[] dist() default {};
}
