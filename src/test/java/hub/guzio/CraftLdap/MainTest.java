/*
 * Boots an in-memory LDAP directory on port 3890 from a sample LDIF and deletes any old config so
 * the mod writes its default. It then redirects standard error into a buffer so log text can be
 * searched, and starts the stub server so the mod registers its handler. Each test joins a player
 * by UUID and checks for admission (a null disconnection) or for the reason and bug-report link
 * given. All tests share one server, directory and handler, so any test that stops the directory
 * must start it listening again.
 */
package hub.guzio.CraftLdap;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerTool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {
	static final UUID ALICE = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	static final MinecraftServer server = new MinecraftServer();
	static InMemoryDirectoryServer ldap;
	static JoinEventHandler handler;

	@BeforeAll
	static void start() throws Exception {
		var tool = new InMemoryDirectoryServerTool(null, null);
		// The flags give the base DN, the port, an LDIF path relative to the working directory,
		// and an extra bind DN and password the directory accepts.
		tool.runTool("-b", "dc=example,dc=com", "-p", "3890", "-l", "../sample.ldif", "-D", "cn=craftldap,dc=example,dc=com", "-w", "secret");
		ldap = tool.getDirectoryServer();
		Files.deleteIfExists(Path.of("config/craftldap.properties"));
		System.setErr(new PrintStream(log));
		server.start();
		// Index 0 holds the mod's handler because Main registers exactly one listener on INIT.
		handler = (JoinEventHandler) ServerPlayConnectionEvents.INIT.listeners.get(0);
	}

	static DisconnectionDetails join(UUID uuid) {
		return server.join("Steve", uuid).disconnection;
	}

	@Test
	void startWritesConfigAndBinds() {
		assertTrue(Files.exists(Path.of("config/craftldap.properties")));
		assertNotNull(handler.connection.getLastBindRequest());
	}

	@Test
	void admitsAndLogsEveryEntryWithTheUuid() throws Exception {
		// A second entry carries the same UUID, and the test expects both uids logged together in
		// one array.
		ldap.add("dn: uid=alice2,dc=example,dc=com", "objectClass: person", "uid: alice2", "mcUUID: " + ALICE);
		assertNull(join(ALICE));
		assertTrue(log.toString().contains("[ \"alice\", \"alice2\" ]"));
	}

	@Test
	void rejectsUnlisted() {
		assertEquals("Not on LDAP.", join(UUID.randomUUID()).reason().getString());
	}

	@Test
	void rejectsWithErrorWhenLdapCantDecide() throws Exception {
		// The carol entry has no mcUUID, and the test expects the join to be refused with the
		// error message rather than "Not on LDAP."
		ldap.add("dn: uid=carol,dc=example,dc=com", "objectClass: person", "uid: carol");
		assertEquals("LDAP failed, please report this.", join(ALICE).reason().getString());
		ldap.delete("uid=carol,dc=example,dc=com");
		// With the directory down, the test expects the config's default bug-report link; after
		// the URL is set to an unparsable value, it expects no link at all.
		ldap.shutDown(true);
		assertEquals("https://example.com/bugs", join(ALICE).bugReportLink().get().toString());
		handler.config.setProperty("bugreport-url", "not a uri");
		assertTrue(join(ALICE).bugReportLink().isEmpty());
		ldap.startListening();
	}

	@Test
	void reconnects() throws Exception {
		ldap.shutDown(true);
		// Polling until the client sees the shutdown makes the join below test reconnecting, not
		// an already-live connection.
		while (handler.connection.isConnected()) {
			Thread.sleep(10);
		}
		ldap.startListening();
		assertNull(join(ALICE));
	}
}
