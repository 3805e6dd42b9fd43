/*
 * Sets up an LDAP connection and a join check when the mod starts. If the config file is missing,
 * it is created from the bundled default, then read. The config is used to connect and bind once,
 * and a failure there is only logged. The same connection and properties are then handed to
 * JoinEventHandler, which is registered for each player's play init.
 */
package hub.guzio.CraftLdap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main implements ModInitializer {
	public interface Log {
		void log(String format, Object... args);
	}

	private static final Logger logger = LoggerFactory.getLogger("CraftLDAP");
	/**
	 * Three loggers share one SLF4J logger named CraftLDAP and differ only in level; method
	 * references let each serve as a Log.
	 */
	public static final Log out = logger::info, wrn = logger::warn, err = logger::error;

	@Override
	public void onInitialize() {
		Path file = Path.of("config/craftldap.properties");
		Properties config = new Properties();
		try {
			Files.createDirectories(file.getParent());
			if (Files.notExists(file)) {
				Files.copy(Main.class.getResourceAsStream("/craftldap.properties"), file);
			}
			// Files.readString decodes the file as UTF-8, whereas Properties.load on a byte stream
			// would assume ISO-8859-1.
			config.load(new StringReader(Files.readString(file)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		LDAPConnection connection = new LDAPConnection();
		try {
			// A missing or non-numeric port throws NumberFormatException, since parseInt also
			// throws on null. It is caught below like an LDAP failure, so the connection is left
			// unconnected.
			connection.connect(config.getProperty("host"), Integer.parseInt(config.getProperty("port")));
			connection.bind(config.getProperty("bind-dn"), config.getProperty("bind-pass"));
			out.log("Connected to LDAP.");
		} catch (LDAPException | NumberFormatException e) {
			err.log("Couldn't connect to LDAP, will retry at each join:\n", e);
		}
		// This runs even after a failed connect, so the handler may get an unconnected connection.
		ServerPlayConnectionEvents.INIT.register(new JoinEventHandler(connection, config));
	}
}
