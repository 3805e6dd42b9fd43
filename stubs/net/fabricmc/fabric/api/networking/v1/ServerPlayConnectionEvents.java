// Stand-in for Fabric API's connection events.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayConnectionEvents {
	/**
	 * Unlike Fabric API's invoker-based events, this keeps listeners in a plain public list.
	 */
	public static final Event<Init> INIT = new Event<>();

	public interface Init {
		void onPlayInit(ServerGamePacketListenerImpl handler, MinecraftServer server);
	}
}
