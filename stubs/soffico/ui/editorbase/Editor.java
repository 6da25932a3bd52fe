// Stand-in for the host platform: access to the designer's main frame
package soffico.ui.editorbase;

import emds.host.HostDesigner;

public class Editor {
	private static volatile HostDesigner mainFrame;

	/** the open designer; fails when the host has opened none */
	public static HostDesigner getMainFrame() {
		HostDesigner frame = mainFrame;
		if (frame == null) {
			throw new IllegalStateException("No designer main frame is open");
		}
		return frame;
	}

	/** host side: the designer registers itself when it opens (null when it closes) */
	public static void setMainFrame(HostDesigner frame) {
		mainFrame = frame;
	}
}
