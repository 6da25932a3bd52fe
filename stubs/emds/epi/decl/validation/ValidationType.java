// Stand-in for the host platform: severity of a validation result
package emds.epi.decl.validation;

public enum ValidationType {
	ERROR, WARNING, INFO
}
