/*
 * Checks validators, landscape values and reference handling for SAP destinations. The validators
 * must list each missing value of an empty or half-filled client or server destination. A client
 * destination's landscape values must round-trip into JCo properties and reject incomplete
 * load-balanced settings, and copyState must copy a client. A server destination's repository
 * destination must act as a reference when imported and translated.
 */
package emds.epi.impl.adapter.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.hamcrest.CoreMatchers.containsString;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceTranslator;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.validation.EnvironmentEntryValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.host.HostFixture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Test;

public class SapDestinationTest {

	private final HostFixture fx = new HostFixture();

	@After
	public void tearDown() {
		fx.close();
	}

	@Test
	public void validateDestinations() throws Exception {
		SapClientDestination client = fx.scenario.create(SapClientDestination.class);
		// An empty client destination is missing seven values, reported in this order.
		assertEquals("[Name attribute, SAP application server, SAP system number, SAP client, Technical user, Password,"
				+ " Logon language]", findings(new SapClientValidator(), client));
		client.setName("QAS");
		// Load balancing and pooling switch the requirements: application host and system number
		// drop out, while server group, system ID and the four pool values come in.
		client.setLoadBalanced(true);
		client.setConnectionPooling(true);
		client.setJcoProperty("jco.client.client", "001");
		client.setJcoProperty("jco.client.user", "DEVELOPER");
		// An empty password still counts as not set.
		client.setJcoProperty("jco.client.passwd", "");
		client.setJcoProperty("jco.client.lang", "EN");
		client.setJcoProperty("jco.client.mshost", "sapdst-ms");
		assertEquals("[Password, Group of SAP application servers, System ID of the SAP system, Pool capacity,"
				+ " Peak limit, Expiration period, Expiration time]", findings(new SapClientValidator(), client));
		assertEquals("[]", findings(new SapClientValidator(), fx.clientDestination("DST", "sapdst", "51", "secret")));

		SapServerDestination server = fx.scenario.create(SapServerDestination.class);
		assertEquals("[Name attribute, Gateway host, Gateway service, Program id (registered server),"
				+ " Number of parallel requests, Repository location]", findings(new SapServerValidator(), server));
		server.setName("SRV");
		// Filling every JCO_PROP key with 1 satisfies the server validator once the repository
		// destination holds a qualified name.
		for (String key : SapServerDestination.JCO_PROP) {
			server.getServerProperties().setProperty(key, "1");
		}
		server.getServerProperties().setProperty("jco.server.repository_destination", "{S1}1");
		assertEquals("[]", findings(new SapServerValidator(), server));
	}

	@Test
	public void landscapeValues() throws Exception {
		SapClientDestination client = fx.clientDestination("DST", "sapdst", "51", "secret");
		List<LandscapeEntryValue> values = client.getProperties();
		// The password is masked as *** in the text form, yet getValue below returns the stored
		// password.
		assertEquals("[MODE=false, Host=sapdst, SysNr=51, Client=001, User=DEVELOPER, Password=***, Language=EN,"
				+ " SAP-Router=, Message server host=, Message server port=, Server group=, System ID=, POOLING=false,"
				+ " PeakCapacity=, PeakLimit=, ExpPeriod=, ExpTime=]", values.toString());
		assertEquals("secret", value(values, "Password").getValue());

		value(values, "MODE").setValue("true");
		value(values, "POOLING").setValue("true");
		// Server group gets a value, but the message server host and system ID stay empty.
		for (String name : new String[] { "PeakCapacity", "PeakLimit", "ExpPeriod", "ExpTime", "Server group" }) {
			value(values, name).setValue("5");
		}
		try {
			client.setProperties(values, 0);
			fail();
		} catch (ConfigurationException e) {
			assertThat(e.getMessage(), containsString("Message server host"));
			assertThat(e.getMessage(), containsString("System ID"));
			assertFalse(e.getMessage().contains("Server group"));
		}
		// The failed setProperties left the mode and pooling flags unchanged.
		assertFalse(client.isLoadBalanced() || client.isConnectionPooling());
		value(values, "Message server host").setValue("sapdst-ms");
		value(values, "System ID").setValue("DST");
		client.setProperties(values, 0);
		assertTrue(client.isLoadBalanced() && client.isConnectionPooling());
		// The application host is gone once load balancing is on; the helper lists only keys that
		// have values.
		assertEquals("{jco.client.passwd=secret, jco.client.mshost=sapdst-ms, jco.client.r3name=DST}",
				sorted(client, "jco.client.ashost", "jco.client.passwd", "jco.client.mshost", "jco.client.r3name"));

		SapClientDestination copy = new SapClientDestination("S1", 99);
		// copyState copies the name and the properties, password included; changing the copy's
		// user leaves the client's user alone.
		client.copyState(copy);
		copy.setJcoProperty("jco.client.user", "OTHER");
		assertEquals("DST DEVELOPER secret", copy.getName() + " " + client.getAllConnectionProperties()
				.getProperty("jco.client.user") + " " + copy.getAllConnectionProperties().getProperty("jco.client.passwd"));

		SapServerDestination server = fx.scenario.create(SapServerDestination.class);
		List<LandscapeEntryValue> serverValues = server.getProperties();
		value(serverValues, "Prog-ID").setValue("PROG");
		server.setProperties(serverValues, 0);
		assertEquals("PROG", server.getServerProperties().getProperty("jco.server.progid"));
		server.getServerProperties().setProperty("jco.server.repository_destination", client.getQualifiedName().toString());
		List<Reference<?>> references = new ArrayList<Reference<?>>();
		// The repository destination is reported as a reference to the client destination.
		server.getReferenceElements(fx.scenario, references);
		assertEquals(Collections.singletonList(client.getReference()), references);

		SapServerDestination imported = new SapServerDestination("S2", server.getId());
		imported.importFromOtherScenario(server);
		// changeReferences rewrites the scenario part of the repository name, giving {S2} followed
		// by the client's id.
		imported.changeReferences(fx.scenario, "S2");
		assertEquals("{S2}" + client.getId(), repository(imported));
		// The translator moves every reference to S3 and appends 0 to its local part, so a local
		// part 7 becomes {S3}70.
		imported.updateReferences(fx.scenario, new ReferenceTranslator() {
			public <T> Reference<T> translateReference(Reference<T> reference) {
				return new Reference<T>(new QName("S3", reference.getQualifiedName().getLocalPart() + "0"));
			}
		});
		assertEquals("{S3}" + client.getId() + "0", repository(imported));
		// Importing a client destination into a server destination fails and leaves the repository
		// destination as it was.
		try {
			imported.importFromOtherScenario(client);
			fail();
		} catch (ConfigurationException e) {
			assertEquals("{S3}" + client.getId() + "0", repository(imported));
		}
	}

	private static String findings(EnvironmentEntryValidator validator, EnvironmentEntry entry) {
		ValidationResult result = new ValidationResult();
		validator.validateEnvironmentEntry(entry, result);
		List<String> messages = new ArrayList<String>();
		for (ValidationResult.Entry finding : result.getResults()) {
			// Each message loses " not set", so "Password not set" reads as Password.
			messages.add(finding.getMessage().replace(" not set", ""));
		}
		return messages.toString();
	}

	private static LandscapeEntryValue value(List<LandscapeEntryValue> values, String name) {
		for (LandscapeEntryValue value : values) {
			if (value.getName().equals(name)) {
				return value;
			}
		}
		// A name that is not in the list fails the test with that name.
		throw new AssertionError(name);
	}

	/**
	 * Keeps the order of the given keys and skips keys without a value; if none has a value, the
	 * result is a lone }.
	 */
	private static String sorted(SapClientDestination client, String... keys) {
		StringBuilder text = new StringBuilder();
		for (String key : keys) {
			String value = client.getJCOConnectionProperties().getProperty(key);
			if (value != null) {
				text.append(text.length() == 0 ? "{" : ", ").append(key).append('=').append(value);
			}
		}
		return text.append('}').toString();
	}

	private static String repository(SapServerDestination server) {
		return server.getServerProperties().getProperty("jco.server.repository_destination");
	}
}
