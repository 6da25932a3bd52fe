/*
 * Validates a SapClientDestination by checking that it has a name and that each JCo key required
 * by its mode and pooling flags has a value. The required keys come from the static arrays of
 * SapClientDestination, and each finding is added to the ValidationResult with a message built
 * from the key's description.
 */
package emds.epi.impl.adapter.sap;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.validation.EnvironmentEntryValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SapClientValidator implements EnvironmentEntryValidator {

  public void validateEnvironmentEntry(EnvironmentEntry element, ValidationResult result) {
    SapClientDestination entry = (SapClientDestination) element;
    // Reads the filtered copy, which includes the decrypted password, so a set password counts as
    // present.
    Properties props = entry.getJCOConnectionProperties();
    
    List<String> validateProps = new ArrayList<String>();
    if(entry.isLoadBalanced() == true) {
      validateProps.addAll(Arrays.asList(SapClientDestination.JCO_PROP_MODE_LOAD_BALANCE));
    } else {
      validateProps.addAll(Arrays.asList(SapClientDestination.JCO_PROP_MODE_SINGLESERVER));
    }
    if(entry.isConnectionPooling() == true) {
    	validateProps.addAll(Arrays.asList(SapClientDestination.JCO_PROP_CONN_POOLING));
    }
    
    ValidationHelper.checkNullString(element, entry.getName(), "Name attribute not set", result);
    
    for(String property : validateProps) {
      // A missing key is reported directly as an error; a present key goes through checkNullString
      // with the same message text.
      if(props.containsKey(property)) {
        ValidationHelper.checkNullString(element, (String) props.get(property), SapClientDestination.findDescriptionForProp(property)+" not set", result);  
      } else {
        result.addResult(ValidationType.ERROR, element.getReference(), null, element.getName(), 
            SapClientDestination.findDescriptionForProp(property)+" not set" );
      }
      
    }
  }

}
