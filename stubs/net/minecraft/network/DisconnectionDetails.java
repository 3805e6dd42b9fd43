// Stand-in for Minecraft's disconnect reason.
package net.minecraft.network;

import java.net.URI;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/**
 * Here report is Optional<?>, where Minecraft uses Optional<Path>.
 */
public record DisconnectionDetails(Component reason, Optional<?> report, Optional<URI> bugReportLink) {
	public DisconnectionDetails(Component reason) {
		this(reason, Optional.empty(), Optional.empty());
	}
}
