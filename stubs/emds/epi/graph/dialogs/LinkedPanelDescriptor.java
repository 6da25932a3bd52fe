// Stand-in for the host platform: a page of a wizard or dialog, linked to its neighbours
package emds.epi.graph.dialogs;

import java.awt.Component;

public abstract class LinkedPanelDescriptor {
	private final String id;
	private LinkedPanelDescriptor next;
	private LinkedPanelDescriptor prev;

	public LinkedPanelDescriptor(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setNext(LinkedPanelDescriptor next) {
		this.next = next;
	}

	public void setPrev(LinkedPanelDescriptor prev) {
		this.prev = prev;
	}

	LinkedPanelDescriptor getNext() {
		return next;
	}

	LinkedPanelDescriptor getPrev() {
		return prev;
	}

	public abstract Component getPanelComponent();

	public abstract String getTitle();

	/** called before the page is shown */
	public abstract void onActivate();

	/** called when the page is left forward (Next, Finish, OK) */
	public abstract void onDeactivate();

	public abstract String getTaskDescription();

	/** false keeps the page open */
	public boolean checkInputFields() {
		return true;
	}
}
