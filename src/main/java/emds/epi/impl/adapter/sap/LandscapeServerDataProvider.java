/*
 * Answers JCo's requests for server properties by looking up SAP server destinations in the
 * landscape directory, and passes landscape change and delete events for those entries on to JCo's
 * listener. initialize registers this object with JCo's Environment and release unregisters it.
 * New entries cause no action, and entries of other types are ignored.
 */
package emds.epi.impl.adapter.sap;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.util.LogHelper;

import java.util.Properties;

import javax.xml.namespace.QName;

/**
*
* JCoServerDataProvider, implementing both the jco layer
* and the entity layers.
*
 */

public class LandscapeServerDataProvider implements ServerDataProvider, LandscapeSupportProvider

{

       /**
        * Set by JCo; while it is null, change and delete events are not forwarded.
        */
       private ServerDataEventListener listener;

       // *************************************************************************************

       @Override
       public Properties getServerProperties(String destinationName)
       {
              // Stays null if the lookup throws EpiBaseException, so JCo then receives no
              // properties.
              Properties result = null;

              try
              {
                     LandscapeDirectory landscape = ServiceRegistry.getServiceInstance(
                           "LandscapeDirectory", LandscapeDirectory.class);

                     // The server name is parsed with QName.valueOf as "{ns}local" and resolved as
                     // a SapServerDestination reference.
                     ConnectionFactory connFactory = landscape.getConnectionFactory(
                           ReferenceFactory.createReferenceFromQName(QName.valueOf(destinationName),
                                  SapServerDestination.class), ConnectionFactory.class);

                     // Only EpiBaseException is caught; the failure is logged and null is
                     // returned.
                     SapServerDestination destination = (SapServerDestination) connFactory.getEntry();

                     result = destination.getServerProperties();
              }
              catch (EpiBaseException e)
              {
                     LogHelper.logError("LandscapeServerDataProvider: getServerProperties failed", e);
              }

              return result;
       }

       // *************************************************************************************

       @Override
       public void setServerDataEventListener(ServerDataEventListener listener)
       {
              this.listener = listener;
       }

       // *************************************************************************************

       @Override
       public boolean supportsEvents()
       {
              // Returning true declares that this provider sends updates through the listener.
              return true;
       }

       // *************************************************************************************

       @Override
       public void initialize()
       {

              Environment.registerServerDataProvider(this);

       }

       // *************************************************************************************

       @Override
       public void onChangeEntry(EnvironmentEntry entry)
       {
       
              // check type
              if (!(entry instanceof SapServerDestination))
              {
                     return;
              }

              if (listener != null)
              {
                     try
                     {
                           // Uses the same QName string form that getServerProperties parses.
                           listener.updated(entry.getQualifiedName().toString());
                     }
                     catch (JCoRuntimeException e)
                     {
                           // A JCo failure while notifying is logged as a warning and not
                           // rethrown.
                           LogHelper.logWarning("LandscapeDestinationDataProvider: onChangeEntry failed", e);
                     }
              }

       }

       // *************************************************************************************

       @Override
       public void onDeleteEntry(EnvironmentEntry entry)
       {
       
              // check type
              if (!(entry instanceof SapServerDestination))
              {
                     return;
              }

              if (listener != null)
              {
                     try
                     {
                           // Unlike the client provider, no cached entry needs clearing here.
                           listener.deleted(entry.getQualifiedName().toString());
                     }
                     catch (JCoRuntimeException e)
                     {
                           LogHelper.logWarning("LandscapeServerDataProvider: onDeleteEntry failed", e);
                     }
              }

       }

       // *************************************************************************************

       @Override
       public void onNewEntry(EnvironmentEntry entry)
       {

       }

       // *************************************************************************************

       @Override
       public void release()
       {
              // The listener field is kept after unregistering.
              Environment.unregisterServerDataProvider(this);
       }

}
