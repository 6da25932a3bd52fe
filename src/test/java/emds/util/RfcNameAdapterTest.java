/*
 * Checks that makeXMLName turns each '/' of a namespaced SAP name into "_-", that makeSapName
 * reverses it, and that plain names pass through unchanged.
 */
package emds.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RfcNameAdapterTest {

	@Test
	public void namespacedNameRoundTrips() {
		assertEquals("_-ABC_-Z_FUNC", RfcNameAdapter.makeXMLName("/ABC/Z_FUNC"));
		assertEquals("/ABC/Z_FUNC", RfcNameAdapter.makeSapName("_-ABC_-Z_FUNC"));
		assertEquals("STFC_CONNECTION", RfcNameAdapter.makeSapName(RfcNameAdapter.makeXMLName("STFC_CONNECTION")));
	}
}
