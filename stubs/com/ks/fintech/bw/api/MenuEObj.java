// Stand-in for the maker's bw library (com.ks.fintech.bw.api), written from its callers.
package com.ks.fintech.bw.api;

/**
 * A menu of the module store: a folder under wb/modules (table BW_MENU).
 */
public class MenuEObj {
	private Long menuId;
	/**
	 * RoleUtils._root for a top-level menu.
	 */
	private Long parentId;
	/**
	 * The folder name.
	 */
	private String menuName;
	private String menuTitle;
	private String menuIcon;
	/**
	 * "1" shown, anything else hidden.
	 */
	private String menuStatus;
	/**
	 * The place among its siblings (menus and functions), ascending.
	 */
	private Long menuSeq;

	public Long getMenuId() {
		return menuId;
	}

	public void setMenuId(Long menuId) {
		this.menuId = menuId;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public String getMenuIcon() {
		return menuIcon;
	}

	public void setMenuIcon(String menuIcon) {
		this.menuIcon = menuIcon;
	}

	public String getMenuStatus() {
		return menuStatus;
	}

	public void setMenuStatus(String menuStatus) {
		this.menuStatus = menuStatus;
	}

	public Long getMenuSeq() {
		return menuSeq;
	}

	public void setMenuSeq(Long menuSeq) {
		this.menuSeq = menuSeq;
	}
}
