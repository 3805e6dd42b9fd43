/*
 * Checks each joining player against an LDAP directory and disconnects them unless some entry
 * matching the configured filter carries their UUID. One shared LDAP connection and one Properties
 * config serve every join. Before searching, the connection is reopened and rebound if it has
 * dropped. The search results then pass through filterEntries, which keeps the name attribute of
 * each UUID match. Any LDAP or port-parsing failure disconnects the player with the error message.
 */
package hub.guzio.CraftLdap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;

public class JoinEventHandler implements ServerPlayConnectionEvents.Init {
	public final LDAPConnection connection;
	public final Properties config;

	JoinEventHandler(LDAPConnection connection, Properties config) {
		this.connection = connection;
		this.config = config;
	}

	@Override
	public void onPlayInit(@NotNull ServerGamePacketListenerImpl event, @NonNull MinecraftServer server) {
		Main.out.log("Attempting to auth now-joining player, named \"{}\", by searching their UUID of {} on your LDAP server...", event.player.getName().getString(), event.player.getUUID().toString());
		// Starts as the plain error message and is replaced below by a copy that also carries the
		// bug-report link, but only if that URL parses.
		DisconnectionDetails errmsg_ldap = new DisconnectionDetails(Component.literal(config.getProperty("message-error")));
		try {
			errmsg_ldap = new DisconnectionDetails(errmsg_ldap.reason(), Optional.empty(), Optional.of(new URI(config.getProperty("bugreport-url"))));
		} catch (URISyntaxException e) {
			Main.wrn.log("Couldn't parse bugreport URI, will not provide it at all in case this auth session fails. Error details:\n{}",e);
		}
		try {
			// The port is parsed on every reconnect, so a non-numeric port raises
			// NumberFormatException, which the catch below turns into a rejection.
			if (!connection.isConnected()) {
				Main.wrn.log("LDAP connection dropped out - trying again...");
				connection.connect(config.getProperty("host"), Integer.parseInt(config.getProperty("port")));
				connection.bind(config.getProperty("bind-dn"),config.getProperty("bind-pass"));
				Main.out.log("Reconnected!");
			}
			// Searches the whole subtree under base-dn with the configured filter, then keeps only
			// entries whose UUID attribute equals UUID.toString(), the hyphenated lowercase form,
			// compared exactly.
			String[] results = filterEntries(event.getPlayer().getUUID(),connection.search(config.getProperty("base-dn"),SearchScope.SUB,config.getProperty("filter")).getSearchEntries());
			// Any positive count admits the player; if several entries match, every name is
			// logged.
			if (results.length<1) {
				Main.out.log("Player named \"{}\" attempted to join, but their UUID of {} was not found on your LDAP server. Rejecting their login...", event.player.getName().getString(), event.player.getUUID().toString());
				event.disconnect(new DisconnectionDetails(Component.literal(config.getProperty("message-unauthorized"))));
			} else {
				Main.out.log(event.player.getName().getString() + " joined as the following LDAP user(s): [ \"" + String.join("\", \"", results) + "\" ].");
			}
		} catch (LDAPException | NumberFormatException e) {
			Main.err.log("Player named \"{}\" attempted to join, but CraftLDAP couldn't determine whether their UUID of {} is actually listed on LDAP (so their join attempt was rejected), due to the following error:\n", event.player.getName().getString(), event.player.getUUID().toString(), e);
			event.disconnect(errmsg_ldap);
		}
	}
	/**
	 * outputRaw is sized for the worst case where every entry matches, and index counts the real
	 * matches. For example, with 5 entries and 2 matches, index ends at 2 and a 2-element array is
	 * returned.
	 */
	public String[] filterEntries(UUID player, List<SearchResultEntry> results) throws LDAPException {
		String[] outputRaw = new String[results.size()];
		int index = 0;
		try {
			for (SearchResultEntry result : results) {
				// UnboundID's getAttribute returns null when an entry lacks the attribute, so
				// getValue throws NullPointerException, which is caught below.
				if (result.getAttribute(config.getProperty("ldap-attr-mcuuid")).getValue().equals(player.toString())) {
					outputRaw[index] = result.getAttribute(config.getProperty("ldap-attr-name")).getValue();
					index++;
				}
			}
		} catch (NullPointerException e) {
			Main.wrn.log("If you're reading this - CraftLDAP is likely about to sh!t its pants. The error log of MAY seem confusing (\u201eWhAt Do YoU mEaN? i SeT aLl AtTrIbUtEs!\u201d), so let me spell it out for you here and now: It doesn't matter that the requested attribute (whether that be " + config.getProperty("ldap-attr-mcuuid") + " or " + config.getProperty("ldap-attr-name") + ") exists in your LDAP system, at all. The important part is that it has to be set FOR EVERY POSSIBLE USER that matches your filter (which, to remind you, is \"" + config.getProperty("filter") + "\"), for CraftLDAP to recognize it. If your LDAP server has both Minecraft players and non-players, then it's recommended to set your filter to something like a \"minecraft\" group (see the autogenerated config for an example of per-group filtering), and only add to it those users, who have all the necessary attributes set.");
			// Rethrowing as an LDAPException lets onPlayInit's catch reject the player instead of
			// letting the exception escape.
			throw new LDAPException(ResultCode.NO_SUCH_ATTRIBUTE, e);
		}
		String[] output = new String[index];
		// Copies the first index slots back to front; matches keep their search order.
		for (; index > 0; index--) {
			output[index - 1] = outputRaw[index - 1];
		}
		return output;
	} // end of SearchResultEntry filtering
}
