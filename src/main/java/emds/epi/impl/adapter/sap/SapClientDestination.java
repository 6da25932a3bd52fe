/*
 * Holds the settings of an SAP client destination as JCo property keys in a Properties map, while
 * the password is kept apart in encrypted form. The static JCO_PROP_CONFIG table links each
 * display name to a description and a JCo key. intAddProperties turns the stored state into
 * LandscapeEntryValue rows, and intSetProperties checks such rows and writes them back. Two flags,
 * load balancing and connection pooling, decide which keys intSetProperties keeps and which keys
 * getJCOConnectionProperties hands out. A plain password found in the map is encrypted and moved
 * out of the map on the next read through getAllConnectionProperties.
 */
package emds.epi.impl.adapter.sap;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.data.EntryOption;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.impl.security.TwoWayPassword;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SapClientDestination extends EnvironmentEntry {

  /**
   * Maps JCo key to value. The setters move the password key out into encryptedPwd, so the map
   * normally holds every setting except the password.
   */
  private Properties connectionProperties = new Properties();

  /**
   * Password in the form produced by TwoWayPassword; null until a password is set. getPassword
   * decrypts it again on each call.
   */
  private String encryptedPwd;

  /**
   * True selects the message server keys and false the application server keys; intSetProperties
   * sets it from the MODE row.
   */
  private boolean isLoadBalanced = false;
  private boolean isConnectionPooling = false;

  static final String NAME_ASHOST  = "Host"; //$NON-NLS-1$
  static final String NAME_SYSNR  = "SysNr"; //$NON-NLS-1$

  static final String NAME_MSHOST = "Message server host"; //$NON-NLS-1$
  static final String NAME_MSSRV_PORT = "Message server port"; //$NON-NLS-1$
  static final String NAME_SRV_GRP = "Server group"; //$NON-NLS-1$
  static final String NAME_SYSTEMID = "System ID"; //$NON-NLS-1$

  static final String NAME_PEAK_CAP = "PeakCapacity"; //$NON-NLS-1$
  static final String NAME_PEAK_LIMIT = "PeakLimit"; //$NON-NLS-1$
  static final String NAME_EXP_PERIOD= "ExpPeriod"; //$NON-NLS-1$
  static final String NAME_EXP_TIME= "ExpTime"; //$NON-NLS-1$

  /**
   * Column indices into each JCO_PROP_CONFIG row: display name, description, JCo key.
   */
  static final int IDX_PROPERTY = 0;
  static final int IDX_DESCRIPTION = 1;
  static final int IDX_JCO_PROP = 2;
    
  
  /**
   * Row order is the order in which intAddProperties emits rows, and column 0 holds the names that
   * intSetProperties looks up. The pooling switch row is inserted just before the PeakCapacity
   * row.
   */
  static final String[][] JCO_PROP_CONFIG = { 
      {NAME_ASHOST, "SAP application server", "jco.client.ashost"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  
      {NAME_SYSNR, "SAP system number", "jco.client.sysnr"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { "Client", "SAP client", "jco.client.client"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { "User", "Technical user", "jco.client.user"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { "Password", "Password", "jco.client.passwd"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { "Language", "Logon language","jco.client.lang"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { "SAP-Router", "SAP router string", "jco.client.saprouter"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { NAME_MSHOST, "Host of SAP message server", "jco.client.mshost"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { NAME_MSSRV_PORT, "Port of SAP message server", "jco.client.msserv"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { NAME_SRV_GRP, "Group of SAP application servers", "jco.client.group"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { NAME_SYSTEMID, "System ID of the SAP system", "jco.client.r3name"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      { NAME_PEAK_CAP, "Pool capacity", "jco.destination.pool_capacity"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
      { NAME_PEAK_LIMIT, "Peak limit", "jco.destination.peak_limit"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
      { NAME_EXP_PERIOD, "Expiration period", "jco.destination.expiration_check_period"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
      { NAME_EXP_TIME, "Expiration time", "jco.destination.expiration_time"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
    };
  
  /**
   * Keys that the validator requires when pooling is on; getJCOConnectionProperties drops the same
   * four keys when pooling is off.
   */
  public static final String[] JCO_PROP_CONN_POOLING = new String[] {
      "jco.destination.pool_capacity", //$NON-NLS-1$ 
      "jco.destination.peak_limit", //$NON-NLS-1$ 
      "jco.destination.expiration_check_period", //$NON-NLS-1$ 
      "jco.destination.expiration_time", //$NON-NLS-1$ 
  }; 

  /**
   * Keys that SapClientValidator requires in single server mode.
   */
  public static final String[] JCO_PROP_MODE_SINGLESERVER = { 
      "jco.client.ashost", //$NON-NLS-1$  
      "jco.client.sysnr", //$NON-NLS-1$
      "jco.client.client", //$NON-NLS-1$
      "jco.client.user", //$NON-NLS-1$
      "jco.client.passwd", //$NON-NLS-1$
      "jco.client.lang", //$NON-NLS-1$
  };
  
  /**
   * Keys that SapClientValidator requires in load balanced mode; the message server port is not
   * among them, so it may stay empty.
   */
  public static final String[] JCO_PROP_MODE_LOAD_BALANCE = { 
      "jco.client.client", //$NON-NLS-1$
      "jco.client.user", //$NON-NLS-1$
      "jco.client.passwd", //$NON-NLS-1$
      "jco.client.lang", //$NON-NLS-1$
      "jco.client.mshost", //$NON-NLS-1$ 
      "jco.client.group", //$NON-NLS-1$ 
      "jco.client.r3name", //$NON-NLS-1$ 
  };

  /**
   * Names of the two switch rows. They have no row in JCO_PROP_CONFIG, so findJCoProperty returns
   * null for them and the property loop in intSetProperties skips them.
   */
  private static final String MODE_NAME = "MODE"; //$NON-NLS-1$
  private static final String MODE_POOLING = "POOLING"; //$NON-NLS-1$
  
  public SapClientDestination(String processSenarioID, long ID) {
    super(processSenarioID,ID);
  }

  /**
   * Maps a JCo key to its description and falls back to the key itself, so an unknown key such as
   * "jco.client.foo" comes back unchanged.
   */
  public static String findDescriptionForProp(String propName) {
    for(int i=0;i< JCO_PROP_CONFIG.length;i++) {      
      if(JCO_PROP_CONFIG[i][IDX_JCO_PROP].equals(propName)) {
        return JCO_PROP_CONFIG[i][IDX_DESCRIPTION];
      }      
    }
    return propName;
  }
  /** 
   * @see emds.epi.decl.modell.EnvironmentEntry#copyState(emds.epi.decl.modell.EnvironmentEntry)
   */
  @Override
  public void copyState(EnvironmentEntry target) throws EpiBaseException {
    super.copyState(target);
    SapClientDestination targetEntry = (SapClientDestination) target;
    // The clone gives the target its own map, so later changes on either entry do not reach the
    // other.
    targetEntry.connectionProperties = (Properties) this.connectionProperties.clone();
    targetEntry.encryptedPwd = this.encryptedPwd;
    targetEntry.isLoadBalanced = this.isLoadBalanced;
    targetEntry.isConnectionPooling = this.isConnectionPooling;
  }

  /**
   * Returns null for names outside the table, such as MODE and POOLING.
   */
  private String findJCoProperty(String name) {
    for(int i=0;i< JCO_PROP_CONFIG.length;i++) {
      if(JCO_PROP_CONFIG[i][IDX_PROPERTY].equals(name)) {
        return JCO_PROP_CONFIG[i][IDX_JCO_PROP];
      }
    }
    return null;
  }

  /**
   * Returns a copy of the map with the decrypted password under the password key. If the map still
   * holds a plain password, it is first encrypted and removed, so the stored state changes as a
   * side effect of this read. If encryption fails, the error is only logged and the plain value
   * stays in the map.
   */
  public Properties getAllConnectionProperties() {
    String password = connectionProperties.getProperty("jco.client.passwd"); //$NON-NLS-1$
    if(password != null) {
      // plain text passwd. Encrypt it
      try {
        setPassword(password);
        connectionProperties.remove("jco.client.passwd"); //$NON-NLS-1$
      } catch (EpiBaseException e) {
        LogHelper.logError("Failed to encrypt password",e); //$NON-NLS-1$
      }
    } else {
      // encrypted passwd
      password = getPassword();
    }
    
    // The clone lets callers change the result without touching the stored map.
    Properties result = (Properties) this.connectionProperties.clone();
    if(password != null) {
      result.put("jco.client.passwd",getPassword()); //$NON-NLS-1$
    }
    return result;
  }

  /**
   * Filters a copy by the two flags; the stored map is left as it is. Example: load balanced with
   * pooling off drops ashost, sysnr and the four pool keys.
   */
  public Properties getJCOConnectionProperties() {
    Properties result = getAllConnectionProperties();
    if(isLoadBalanced == true) {
      result.remove("jco.client.ashost"); //$NON-NLS-1$
      result.remove("jco.client.sysnr"); //$NON-NLS-1$
    } else {
      result.remove("jco.client.mshost"); //$NON-NLS-1$
      result.remove("jco.client.msserv"); //$NON-NLS-1$
      result.remove("jco.client.group"); //$NON-NLS-1$
      result.remove("jco.client.r3name"); //$NON-NLS-1$
    }

    if(isConnectionPooling == false) {
      result.remove("jco.destination.pool_capacity"); //$NON-NLS-1$
      result.remove("jco.destination.peak_limit"); //$NON-NLS-1$
      result.remove("jco.destination.expiration_check_period"); //$NON-NLS-1$
      result.remove("jco.destination.expiration_time"); //$NON-NLS-1$
    }
    return result;
  }
  
  /**
   * The password is stored only encrypted. If encryption fails, execution falls through, and the
   * value is then put into the map in plain text or, if empty, removed. A null or empty value
   * removes the key rather than storing an empty string.
   */
  public void setJcoProperty(String jcoName, String value) {    
    if(jcoName.equals("jco.client.passwd")) { //$NON-NLS-1$
      try {
        setPassword(value);
        connectionProperties.remove("jco.client.passwd"); //$NON-NLS-1$
        return;
      } catch (EpiBaseException e) {
        LogHelper.logError("Failed to encrypt password",e); //$NON-NLS-1$
      }
    }
    if(value == null || value.length() == 0) {
      connectionProperties.remove(jcoName);
    } else {
      connectionProperties.put(jcoName, value);
    }
  }

  public void setConnectionProperties(Properties connectionProperties) {
    this.connectionProperties = connectionProperties;
  }

  private String getPassword() {
    if(encryptedPwd == null) {
      return null;
    } else {
      return TwoWayPassword.createFromEncryptedData(encryptedPwd).getPassword();
    }
  }
  
  private void setPassword(String password) throws EpiBaseException {
    this.encryptedPwd = TwoWayPassword.createFromData(password).getEncryptedPassword();
  }

  /**
   * Adds the connection mode, the pooling switch and all JCo properties
   * of this destination to the data list.
   * @param data
   */
  public void intAddProperties(final List<LandscapeEntryValue> data) throws EpiBaseException{
    // The MODE row comes first, with the value "true" when load balanced and "false" otherwise.
    List<EntryOption> optionList = new ArrayList<EntryOption>();
    optionList.add(new EntryOption("Single server", "false"));
    optionList.add(new EntryOption("Load balanced", "true"));
    
    data.add(new LandscapeEntryValue(MODE_NAME,isLoadBalanced ? "true" : "false", "Connection mode",
        2,optionList,false));
    
    for(int i=0;i<JCO_PROP_CONFIG.length;i++) {
      String jcoPropName = JCO_PROP_CONFIG[i][IDX_JCO_PROP];
      String jcoPropValue = connectionProperties.getProperty(jcoPropName);
      boolean encrypted = false;
      
      // Puts the pooling switch row just ahead of the four pooling rows.
      if(jcoPropName.equalsIgnoreCase("jco.destination.pool_capacity")) {
        // Now add the boolean value for pool usage
        List<EntryOption> optionListPooling = new ArrayList<EntryOption>();
        optionListPooling.add(new EntryOption("Disabled", "false"));
        optionListPooling.add(new EntryOption("Enabled", "true"));
        
        data.add(new LandscapeEntryValue(MODE_POOLING,isConnectionPooling ? "true" : "false", "Connection pooling",
            2,optionListPooling,false));
      }
      
      // The password usually lives only in encryptedPwd, so a missing map value for it is filled
      // with the decrypted password. Any other missing value becomes "".
      if(jcoPropValue == null) {
        if(jcoPropName.equals("jco.client.passwd")) { //$NON-NLS-1$
          jcoPropValue = getPassword();
        }
        if(jcoPropValue == null) {
          jcoPropValue = ""; //$NON-NLS-1$
        }
      }
      // Only the password row is marked as encrypted.
      if(jcoPropName.equals("jco.client.passwd")) { //$NON-NLS-1$
        encrypted = true;
      } else {
        encrypted = false;
      }
      data.add(new LandscapeEntryValue(JCO_PROP_CONFIG[i][IDX_PROPERTY],jcoPropValue,JCO_PROP_CONFIG[i][IDX_DESCRIPTION],0,encrypted));
    }
  }

  /**
   * When two entries share a name, the later one wins.
   */
  private Map<String,LandscapeEntryValue> convertToMap(List<LandscapeEntryValue> properties) {
    Map<String,LandscapeEntryValue> data = new HashMap<String, LandscapeEntryValue>();
    for(LandscapeEntryValue entry : properties) {
      data.put(entry.getName(), entry);
    }
    return data;
  }

  /**
   * A missing entry, a null value and an empty string all count as empty.
   */
  private boolean isEmpty(LandscapeEntryValue entry) {
    if(entry == null || entry.getValue() == null || entry.getValue().length() == 0) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Checks the required parameters for the selected mode and pooling setting
   * and takes over the values as JCo properties.
   * @param properties
   */
  public void intSetProperties(List<LandscapeEntryValue> properties, int impMode) throws EpiBaseException{
    Map<String,LandscapeEntryValue> entryMap = convertToMap(properties);
    LandscapeEntryValue mode = entryMap.get(MODE_NAME);
    LandscapeEntryValue pooling = entryMap.get(MODE_POOLING);
    
    // Pooling parameters are checked first and the method throws at the first missing one, before
    // any state changes.
    if (pooling != null && pooling.getValue().equals("true")) {
      // Check if all required attributes are there
      if(isEmpty(entryMap.get(NAME_PEAK_CAP))) {
        throw new ConfigurationException("The parameter "+NAME_PEAK_CAP+" is missing");
      }
      if(isEmpty(entryMap.get(NAME_PEAK_LIMIT))) {
        throw new ConfigurationException("The parameter "+NAME_PEAK_LIMIT+" is missing");
      }
      if(isEmpty(entryMap.get(NAME_EXP_PERIOD))) {
        throw new ConfigurationException("The parameter "+NAME_EXP_PERIOD+" is missing");
      }
      if(isEmpty(entryMap.get(NAME_EXP_TIME))) {
        throw new ConfigurationException("The parameter "+NAME_EXP_TIME+" is missing");
      }
    }
    
    // Only an explicit "false" selects single server mode; a missing MODE row or any other value
    // takes the load balanced branch. Single server mode throws at the first missing parameter.
    if (mode != null && mode.getValue().equals("false")) {
      // check if all needed parameters are there
      if(isEmpty(entryMap.get(NAME_ASHOST))) {
        throw new ConfigurationException("The parameter "+NAME_ASHOST+" is missing");
      }
      if(isEmpty(entryMap.get(NAME_SYSNR))) {
        throw new ConfigurationException("The parameter "+NAME_SYSNR+" is missing");
      }
      
      setLoadBalanced(false);
    } else {
      // load balanced: collect all missing message server parameters
      String error = "";
      
      // Load balanced mode collects every missing parameter into one message. Example: with host
      // and system ID both empty, the message has two lines.
      if(isEmpty(entryMap.get(NAME_MSHOST))) {
        error += "The parameter "+NAME_MSHOST+" is missing\n";
      }
      if(isEmpty(entryMap.get(NAME_SRV_GRP))) {
        error += "The parameter "+NAME_SRV_GRP+" is missing\n";
      }
      if(isEmpty(entryMap.get(NAME_SYSTEMID))) {
        error += "The parameter "+NAME_SYSTEMID+" is missing\n";
      } 
      if(error.length() > 0) {
        throw new ConfigurationException(error);
      }
      
      setLoadBalanced(true);
    }
    // set only after the mode check, which may still throw
    setConnectionPooling(pooling != null && pooling.getValue().equals("true"));
    
    // Copies the rows in list order. Unlike in setJcoProperty, a failure of setPassword propagates
    // here, leaving the rows before it already applied. An empty value removes the key.
    for( LandscapeEntryValue entry : properties) {
      String jcoPropName = findJCoProperty(entry.getName());             
      if(jcoPropName == null) {
        continue;
      }
      if(jcoPropName.equals("jco.client.passwd")) { //$NON-NLS-1$
        setPassword(entry.getValue());
        connectionProperties.remove(jcoPropName);
      } else {
        if(entry.getValue() == null || entry.getValue().length() == 0) {
          connectionProperties.remove(jcoPropName);
        } else {
          connectionProperties.put(jcoPropName,entry.getValue());
        }
      }
    }
    
    // Unlike getJCOConnectionProperties, this removes the other mode's keys from the stored map
    // itself, so switching modes discards those values. Pooling keys are kept even when pooling is
    // off.
    if(isLoadBalanced == true) {
      connectionProperties.remove("jco.client.ashost"); //$NON-NLS-1$
      connectionProperties.remove("jco.client.sysnr"); //$NON-NLS-1$
    } else {
      connectionProperties.remove("jco.client.mshost"); //$NON-NLS-1$
      connectionProperties.remove("jco.client.msserv"); //$NON-NLS-1$
      connectionProperties.remove("jco.client.group"); //$NON-NLS-1$
      connectionProperties.remove("jco.client.r3name"); //$NON-NLS-1$
    }
  }

  public void setLoadBalanced(boolean isLoadBalanced) {
    this.isLoadBalanced = isLoadBalanced;
  }

  public boolean isLoadBalanced() {
    return isLoadBalanced;
  }

	public boolean isConnectionPooling() {
		return isConnectionPooling;
	}

	public void setConnectionPooling(boolean isConnectionPooling) {
		this.isConnectionPooling = isConnectionPooling;
	}

}
