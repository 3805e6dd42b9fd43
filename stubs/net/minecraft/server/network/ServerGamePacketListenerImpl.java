// Stand-in for Minecraft's player connection.
package net.minecraft.server.network;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public ServerPlayer player;
	public DisconnectionDetails disconnection;

	public ServerPlayer getPlayer() {
		return player;
	}

	/**
	 * This only records the details; real Minecraft also sends them and closes the connection.
	 */
	public void disconnect(DisconnectionDetails details) {
		disconnection = details;
	}
}
