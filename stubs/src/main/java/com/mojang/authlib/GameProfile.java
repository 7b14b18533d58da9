// Stand-in for the host (Mojang authlib): not the real class; only what CryoCore calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
