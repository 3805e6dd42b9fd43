// Stand-in for the Minecraft server and Fabric Loader: starts the mod's entrypoint,
// then lets each "NAME UUID" line of standard input join.
package net.minecraft.server;

import java.util.Scanner;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class MinecraftServer {
	public static void main(String[] args) throws Exception {
		var server = new MinecraftServer();
		server.start();
		var in = new Scanner(System.in);
		while (in.hasNext()) {
			var name = in.next();
			var details = server.join(name, UUID.fromString(in.next())).disconnection;
			System.out.println(name + (details == null ? " stayed" : " was disconnected: " + details.reason().getString() + details.bugReportLink().map(link -> " " + link).orElse("")));
		}
	}

	public void start() throws Exception {
		// Unlike Fabric Loader, this runs a single initializer named by the last "main" match in
		// the mod JSON.
		String mod = new String(getClass().getResourceAsStream("/fabric.mod.json").readAllBytes());
		((ModInitializer) Class.forName(mod.replaceAll("(?s).*\"main\"\\W*\"([^\"]+).*", "$1")).getConstructor().newInstance()).onInitialize();
	}

	public ServerGamePacketListenerImpl join(String name, UUID uuid) {
		var handler = new ServerGamePacketListenerImpl();
		handler.player = new ServerPlayer(Component.literal(name), uuid);
		// Every listener runs, even after an earlier one disconnects the player.
		for (var listener : ServerPlayConnectionEvents.INIT.listeners) {
			listener.onPlayInit(handler, this);
		}
		return handler;
	}
}
