// Stand-in for the host platform: choice of fixed strings
package emds.util.swing;

import javax.swing.JComboBox;

/** Keeps the given String instances; index 1 stands for true. */
public class JStringComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;

	public JStringComboBox(String[] items) {
		super(items);
	}

	public boolean getBooleanVal() {
		return getSelectedIndex() == 1;
	}

	public void selectByBoolean(boolean value) {
		setSelectedIndex(value ? 1 : 0);
	}
}
