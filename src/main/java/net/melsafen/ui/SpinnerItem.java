/*
 * A Long id paired with a display label; toString returns the label, which ArrayAdapter shows for
 * each row.
 */
package net.melsafen.ui;

public class SpinnerItem {
	private Long id;
	private String label;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
