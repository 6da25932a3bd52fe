/*
 * Answers JCo's requests for client destination properties from the landscape directory and passes
 * landscape change and delete events for SAP client destinations on to JCo's listener. initialize
 * registers this object as JCo's destination provider and also registers a session reference
 * provider built by JCoSessionProviderFactory. release unregisters only the destination provider.
 * An entry announced through onNewEntry is held and served by name before the directory is asked;
 * it is dropped when that same entry is deleted. Entries of other types are ignored.
 */
package emds.epi.impl.adapter.sap;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.util.LogHelper;

import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * The LandscapeDestinationDataProvider is called from jco layer.
 *
 */

public class LandscapeDestinationDataProvider implements DestinationDataProvider, LandscapeSupportProvider
{

    /**
     * Set by JCo through setDestinationDataEventListener; while it is null, change and delete
     * events are dropped without notice.
     */
    private DestinationDataEventListener listener;

    public LandscapeDestinationDataProvider()
    {
    }

    /**
     * Holds only the most recently announced client destination; a later onNewEntry replaces it.
     */
    private SapClientDestination newEntry;

    /**
     * Get the properties for the destination
     *
     */

    @Override
    public Properties getDestinationProperties(String destinationName)
    {
        // QName.valueOf reads "{ns}local" as a namespace plus local part; a name without braces
        // gets an empty namespace.
        Reference<SapClientDestination> clientRef = ReferenceFactory.createReferenceFromQName(
            QName.valueOf(destinationName),
            SapClientDestination.class);

        // frischer Eintrag muss über seinen Namen identifizierbar sein
        if ((newEntry != null) && (newEntry.isReferencedBy(clientRef)))
        {
            // Served from the held entry without a directory lookup.
            return newEntry.getJCOConnectionProperties();
        }

        // Only EpiBaseException is caught; for it the method logs and returns null to JCo instead
        // of properties.
        try
        {
            LandscapeDirectory landscape = ServiceRegistry.getServiceInstance(
                "LandscapeDirectory", LandscapeDirectory.class);
            ConnectionFactory connFactory = landscape.getConnectionFactory(clientRef,
                ConnectionFactory.class);


            SapClientDestination destination = (SapClientDestination) connFactory.getEntry();

            return destination.getJCOConnectionProperties();
        }
        catch (EpiBaseException e)
        {
            LogHelper.logError("LandscapeDestinationDataProvider: getDestinationProperties failed", e);

            return null;
        }
    }

    // *********************************************************************************

    @Override
    public void setDestinationDataEventListener(DestinationDataEventListener listener)
    {
        this.listener = listener;
    }

    // *********************************************************************************

    /**
     * This provider supports events
     */

    @Override
    public boolean supportsEvents()
    {
        // Returning true declares that this provider sends update and delete notifications through
        // the listener.
        return true;
    }

    // *************************************************************************************

    /**
     * Register the destination data provider and the session reference provider with JCo
     */

    @Override
    public void initialize()
    {
        // Both providers are registered here, but release unregisters only the destination
        // provider.
        Environment.registerDestinationDataProvider(this);

        Environment.registerSessionReferenceProvider(JCoSessionProviderFactory.createSessionReferenceProvider());

    }

    // *************************************************************************************

    @Override
    public void onChangeEntry(EnvironmentEntry entry)
    {
        
        // check type
        if (!(entry instanceof SapClientDestination))
        {
            return;
        }

        if (listener != null)
        {
            try
            {
                // The qualified name is sent in its QName string form, the same form
                // getDestinationProperties parses.
                listener.updated(entry.getQualifiedName().toString());
            }
            catch (JCoRuntimeException e)
            {
                // A JCo failure while notifying is logged as a warning and does not propagate to
                // the landscape caller.
                LogHelper.logWarning("LandscapeDestinationDataProvider: onChangeEntry failed", e);
            }
        }

    }

    // *************************************************************************************

    @Override
    public void onDeleteEntry(EnvironmentEntry entry)
    {
        
        // check type
        if (!(entry instanceof SapClientDestination))
        {
            return;
        }

        if (listener != null)
        {
            try
            {
                listener.deleted(entry.getQualifiedName().toString());

            }
            catch (JCoRuntimeException e)
            {
                LogHelper.logWarning("LandscapeDestinationDataProvider: onDeleteEntry failed", e);
            }
        }

        // Compared by identity, so only deleting the exact held object clears it.
        if (entry == newEntry)
        {
            newEntry = null;
        }

    }

    // *************************************************************************************

    @Override
    public void onNewEntry(EnvironmentEntry entry)
    {
       
        if (entry instanceof SapClientDestination)
        {
            // Other entry types leave the held entry unchanged.
            newEntry = (SapClientDestination) entry;
        }

    }

    // *************************************************************************************

    @Override
    public void release()
    {
        Environment.unregisterDestinationDataProvider(this);

        // Clearing the listener stops event forwarding after release.
        listener = null;

    }
    // *************************************************************************************

}
