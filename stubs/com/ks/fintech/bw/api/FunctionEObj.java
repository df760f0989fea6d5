// Stand-in for the maker's bw library (com.ks.fintech.bw.api), written from its callers.
package com.ks.fintech.bw.api;

import java.sql.Timestamp;

/**
 * A function of the module store: one module file (table BW_FUNCTION). Its content is the JSON
 * of the module's root node, the first element of "children" in the .xwl file.
 */
public class FunctionEObj {
	private Long funcId;
	/**
	 * The menu holding it; RoleUtils._root for a function directly under wb/modules.
	 */
	private Long menuId;
	/**
	 * The path from the webapp's wb folder, e.g. "modules/a/b.xwl".
	 */
	private String funcPath;
	/**
	 * The file name, e.g. "b.xwl".
	 */
	private String shortPath;
	/**
	 * The title.
	 */
	private String funcName;
	private String funcIcon;
	/**
	 * "0" hidden, "1" shown.
	 */
	private String funcStatus;
	private Long funcSeq;
	/**
	 * "1" opens in a frame.
	 */
	private String inframe;
	private String pageLink;
	private String qtip;
	/**
	 * "0" when the module may be run without logging in.
	 */
	private String loginRequired;
	private String pkId;
	/**
	 * Set only when the content is to be written; the content is read through
	 * FunctionContentCacheAware.getContent.
	 */
	private String funcContent;
	private Timestamp lastUpdateTms;
	private String lastUpdateUser;

	public Long getFuncId() {
		return funcId;
	}

	public void setFuncId(Long funcId) {
		this.funcId = funcId;
	}

	public Long getMenuId() {
		return menuId;
	}

	public void setMenuId(Long menuId) {
		this.menuId = menuId;
	}

	public String getFuncPath() {
		return funcPath;
	}

	public void setFuncPath(String funcPath) {
		this.funcPath = funcPath;
	}

	public String getShortPath() {
		return shortPath;
	}

	public void setShortPath(String shortPath) {
		this.shortPath = shortPath;
	}

	public String getFuncName() {
		return funcName;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}

	public String getFuncIcon() {
		return funcIcon;
	}

	public void setFuncIcon(String funcIcon) {
		this.funcIcon = funcIcon;
	}

	public String getFuncStatus() {
		return funcStatus;
	}

	public void setFuncStatus(String funcStatus) {
		this.funcStatus = funcStatus;
	}

	public Long getFuncSeq() {
		return funcSeq;
	}

	public void setFuncSeq(Long funcSeq) {
		this.funcSeq = funcSeq;
	}

	public String getInframe() {
		return inframe;
	}

	public void setInframe(String inframe) {
		this.inframe = inframe;
	}

	public String getPageLink() {
		return pageLink;
	}

	public void setPageLink(String pageLink) {
		this.pageLink = pageLink;
	}

	public String getQtip() {
		return qtip;
	}

	public void setQtip(String qtip) {
		this.qtip = qtip;
	}

	public String getLoginRequired() {
		return loginRequired;
	}

	public void setLoginRequired(String loginRequired) {
		this.loginRequired = loginRequired;
	}

	public String getPkId() {
		return pkId;
	}

	public void setPkId(String pkId) {
		this.pkId = pkId;
	}

	public String getFuncContent() {
		return funcContent;
	}

	public void setFuncContent(String funcContent) {
		this.funcContent = funcContent;
	}

	public Timestamp getLastUpdateTms() {
		return lastUpdateTms;
	}

	public void setLastUpdateTms(Timestamp lastUpdateTms) {
		this.lastUpdateTms = lastUpdateTms;
	}

	public String getLastUpdateUser() {
		return lastUpdateUser;
	}

	public void setLastUpdateUser(String lastUpdateUser) {
		this.lastUpdateUser = lastUpdateUser;
	}
}
