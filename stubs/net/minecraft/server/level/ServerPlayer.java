// Stand-in for Minecraft's player on the server.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public record ServerPlayer(Component getName, UUID getUUID) {
}
