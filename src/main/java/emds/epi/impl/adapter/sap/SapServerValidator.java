/*
 * Validates a SapServerDestination by checking its name, each of its four JCo server keys and the
 * repository destination key, and adds each finding to the ValidationResult. A missing server key
 * is reported directly, while present keys, and the repository key in every case, go through
 * ValidationHelper.checkNullString.
 */
package emds.epi.impl.adapter.sap;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.validation.EnvironmentEntryValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;

import java.util.Properties;

public class SapServerValidator implements EnvironmentEntryValidator {

  public void validateEnvironmentEntry(EnvironmentEntry element, ValidationResult result) {
    SapServerDestination entry = (SapServerDestination) element;
    Properties props = entry.getServerProperties();

    ValidationHelper.checkNullString(element, entry.getName(), "Name attribute not set", result);

    for (int i = 0; i < SapServerDestination.JCO_PROP.length; i++) {
      if (props.containsKey(SapServerDestination.JCO_PROP[i])) {
        validateProperty(element, props, SapServerDestination.JCO_PROP[i], SapServerDestination.ENV_DESC[i], result);
      } else {
        result.addResult(ValidationType.ERROR, element.getReference(), null, element.getName(), SapServerDestination.ENV_DESC[i]
            + " not set");
      }
    }
    // The repository key is not in JCO_PROP, so it is checked separately. When absent, props.get
    // yields null and is handed to checkNullString.
    validateProperty(element, props, "jco.server.repository_destination", "Repository location", result);

  }

  private void validateProperty(ScenarioElement element, Properties props, String key, String text, ValidationResult result) {
    ValidationHelper.checkNullString(element, (String) props.get(key), text + " not set", result);
  }
}
