package com.dravatix.sdk.view;

/**
 * A control showing numbered picture files of the page: itemName + 1..itemCount + "." + itemExtension.
 */
public interface IN2GAdapterView extends IN2GView {
	/**
	 * For example, count 3, name "p" and extension "png" give p1.png, p2.png and p3.png.
	 */
	public void setItemCount(int count);

	public int getItemCount();

	public void setItemName(String name);

	public String getItemName();

	public void setItemExtension(String extension);

	public String getItemExtension();
}
