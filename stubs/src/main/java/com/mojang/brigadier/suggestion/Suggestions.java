// Stand-in for the host (Brigadier): not the real library; a small working dispatcher for what CryoCore calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {
    public List<String> getList() { return list; }
}
