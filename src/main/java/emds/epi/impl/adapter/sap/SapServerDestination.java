/*
 * Holds the settings of an SAP server destination as JCo server properties in one Properties map.
 * Three parallel arrays give, at the same index, a display name, its description and its JCo key;
 * intAddProperties and intSetProperties use them to convert between rows and the map. The extra
 * repository destination key holds the qualified name of a SapClientDestination. The reference
 * methods report that name, change its scenario identifier, copy it from another entry or
 * translate it.
 */
package emds.epi.impl.adapter.sap;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ReferenceTranslator;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

public class SapServerDestination extends EnvironmentEntry {

	private Properties serverProperties = new Properties();

	/**
	 * ENV_NAME, ENV_DESC and JCO_PROP must keep the same length and order, because findJCoProperty
	 * and intAddProperties read all three with the same index.
	 */
	public static final String[] ENV_NAME = new String[] { "GW-Host", //$NON-NLS-1$
			"GW-Service", //$NON-NLS-1$
			"Prog-ID", //$NON-NLS-1$
			"Connections", //$NON-NLS-1$
	};

	public static final String[] ENV_DESC = new String[] {
			"Gateway host", //$NON-NLS-1$
			"Gateway service", //$NON-NLS-1$
			"Program id (registered server)", //$NON-NLS-1$
			"Number of parallel requests", //$NON-NLS-1$
	};

	public static final String[] JCO_PROP = new String[] { "jco.server.gwhost", //$NON-NLS-1$
			"jco.server.gwserv", //$NON-NLS-1$
			"jco.server.progid", //$NON-NLS-1$
			"jco.server.connection_count", //$NON-NLS-1$
	};

	public SapServerDestination(String processSenarioID, long ID) {
		super(processSenarioID,ID);
	}

	/**
	 * @see emds.epi.decl.modell.EnvironmentEntry#copyState(emds.epi.decl.modell.EnvironmentEntry)
	 */
	@Override
	public void copyState(EnvironmentEntry target) throws EpiBaseException {
		super.copyState(target);
		SapServerDestination targetEntry = (SapServerDestination) target;
		targetEntry.serverProperties = (Properties) this.serverProperties.clone();
	}

	/**
	 * Returns null for names outside ENV_NAME.
	 */
	private String findJCoProperty(String name) {
		for (int i = 0; i < ENV_NAME.length; i++) {
			if (ENV_NAME[i].equals(name)) {
				return JCO_PROP[i];
			}
		}
		return null;
	}

	/**
	 * Returns the live map, not a copy, so changes by the caller affect this entry.
	 */
	public Properties getServerProperties() {
		return serverProperties;
	}

	public void setServerProperties(Properties serverProperties) {
		this.serverProperties = serverProperties;
	}

	/**
	 * Adds the JCo server properties of this destination to the data list.
	 * 
	 * @param data
	 */
	public void intAddProperties(final List<LandscapeEntryValue> data) throws EpiBaseException {
		// A key missing from the map is shown as "".
		for (int i = 0; i < ENV_NAME.length; i++) {
			data.add(new LandscapeEntryValue(ENV_NAME[i], serverProperties
					.getProperty(JCO_PROP[i], ""), ENV_DESC[i], //$NON-NLS-1$
					0,false));
		}
	}

	/**
	 * Takes over the given values as JCo server properties.
	 * 
	 * @param properties
	 */
	public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException {
		// Takes values over without checks, and empty values are stored as they are. Each row name
		// must appear in ENV_NAME and each value must be non-null, since Properties accepts
		// neither a null key nor a null value.
		for (LandscapeEntryValue entry : properties) {
			serverProperties.put(findJCoProperty(entry.getName()), entry
					.getValue());
		}
	}
	
	@Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
	    super.getReferenceElements(scenario, referenceList);
        // The repository key is outside the three arrays, so only these reference methods and
        // importFromOtherScenario maintain it.
        String repository = getServerProperties().getProperty("jco.server.repository_destination", ""); //$NON-NLS-1$ //$NON-NLS-2$
        if(repository != null && repository.length() > 0) {
            // QName.valueOf parses the stored string in the "{namespace}local" form back into a
            // name.
            referenceList.add(ReferenceFactory.createReferenceFromQName(QName.valueOf(repository),SapClientDestination.class));
        }
	}
	
    /**
     * Parses the stored name, switches it to the given scenario identifier and writes the new
     * qualified name back; an empty key is left as it is.
     */
    public void changeReferences(ProcessScenarioReader scenario, String scenarioIdentifier) throws EpiBaseException {
        String repository = serverProperties.getProperty("jco.server.repository_destination", ""); //$NON-NLS-1$ //$NON-NLS-2$
        if(repository != null && repository.length() > 0) {
            Reference<SapClientDestination> clientRef = ReferenceFactory.createReferenceFromQName(QName.valueOf(repository),SapClientDestination.class);
            clientRef.changeScenarioIdentifier(scenarioIdentifier);
            String strRef = clientRef.getQualifiedName().toString();
            serverProperties.setProperty("jco.server.repository_destination", strRef); //$NON-NLS-1$
        }
    }

    @Override
    public void importFromOtherScenario(ScenarioElement other) throws EpiBaseException {
        super.importFromOtherScenario(other);
        // The type check comes after the superclass import has already run.
        if(this.getClass() != other.getClass()) {
            throw new ConfigurationException("Invalid environment entry supplied. The elements must have the same type");
        }
        SapServerDestination otherSap = (SapServerDestination) other;
        String repository = otherSap.getServerProperties().getProperty("jco.server.repository_destination", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // Only the repository destination is copied; if the other entry has none, it is stored as
        // "".
        serverProperties.setProperty("jco.server.repository_destination", repository); //$NON-NLS-1$
    }

    @Override
    public void updateReferences(ProcessScenarioReader scenario, ReferenceTranslator referenceTranslator)  throws EpiBaseException {
        super.updateReferences(scenario, referenceTranslator);
        String repository = serverProperties.getProperty("jco.server.repository_destination", ""); //$NON-NLS-1$ //$NON-NLS-2$
        if(repository != null && repository.length() > 0) {
            Reference<SapClientDestination> clientRef = ReferenceFactory.createReferenceFromQName(QName.valueOf(repository),SapClientDestination.class);
            // Replaces the stored name with the translator's result in the same string form.
            String strRef = referenceTranslator.translateReference(clientRef).getQualifiedName().toString();
            serverProperties.setProperty("jco.server.repository_destination", strRef); //$NON-NLS-1$
        }
    }
}
