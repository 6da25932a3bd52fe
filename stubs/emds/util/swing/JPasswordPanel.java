// Stand-in for the host platform: password input field
package emds.util.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** The input field is named "password". */
public class JPasswordPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JPasswordField field = new JPasswordField(30);

	public JPasswordPanel() {
		super(new BorderLayout());
		field.setName("password");
		add(field, BorderLayout.CENTER);
	}

	public void setPassword(String password) {
		field.setText(password == null ? "" : password);
	}

	public String getPassword() {
		return new String(field.getPassword());
	}
}
