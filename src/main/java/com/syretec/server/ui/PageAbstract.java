/*
 * Abstract base for the pages of the server's admin UI, each identified by a page id and an
 * optional parent id. A subclass builds its field tree in its constructor and passes the root to
 * setContext, fills title and description in prepareValues, and handles its registered action
 * buttons in apply. The page renders either as HTML through the context field or as a component
 * built lazily by getComponent, wrapped in a scroll pane when hasScroll is true. The HTML methods
 * and getComponent dereference the context, so setContext must run before any of them.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.tree.TreeNode;
import com.syretec.server.config.JavuServerConfig;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.OutputStream;
import java.util.Vector;

public abstract 
class PageAbstract 
	implements 
		ActionListener,
		ItemListener,
		TextListener,
		UiConst
{
	protected final
	ServerUI			ui;
	
	protected final
	String				pageId;
	
	protected
	final String		parentId;
	
	/**
	 * Root field of the page. It is null until a subclass calls setContext.
	 */
	private
	UiField				context;
	
	protected
	String				title;
	
	protected
	String				description;
	
	protected
	TreeNode			node;
	
	/**
	 * Buttons that apply can receive, searched by findActionButton in the order they were added.
	 */
	protected 		
	Vector				actionButtons;
	
	/**
	 * Cached once getComponent creates it, so later calls return the same pane.
	 */
	private
	WingScrollPane      scroll;

	/**
	 * Turns null into "", so callers can compare the result with equals without a null check.
	 */
	public static
	String nn(String s)
	{
		return s == null ? "" : s;
	}
	
	/**
	 * Reverse of nn: null and "" both give null, while " " is returned unchanged because its
	 * length is 1.
	 */
	public static
	String ne(String s)
	{
		return (s == null || s.length() == 0) ? null : s;
	}

	public PageAbstract(
		ServerUI				ui,
		String					pageId
	)
	{
		this.actionButtons = new Vector();
		this.ui = ui;
		this.pageId = pageId;
		this.parentId = null;
	}
	
	public PageAbstract(
		ServerUI				ui,
		String					pageId,
		String					parentId
	)
	{
		this.actionButtons = new Vector();
		this.ui = ui;
		this.pageId = pageId;
		this.parentId = parentId;
	}
	
	public void setContext(UiField field){
		context = field;
	}
	
	public void addActionButton(UiButton button){
		actionButtons.addElement(button);
	}
	
	/**
	 * A SortMap source matches the first button whose id has a non-null value in the map. Any
	 * other source matches by identity against a button's already created component. Returns null
	 * when nothing matches.
	 */
	public UiButton findActionButton(Object sources){
		if(sources instanceof SortMap){
			for(int i = 0; i < actionButtons.size(); i++){
				UiButton button = (UiButton)actionButtons.elementAt(i);
				if(((SortMap)sources).get(button.getId()) != null)
					return button;
			}
		}else{
			for(int i = 0; i < actionButtons.size(); i++){
				UiButton button = (UiButton)actionButtons.elementAt(i);
				if(sources == button.getComponent(false))
					return button;
			}
		}
		return null;
	}

	public abstract void prepareValues(JavuServerConfig config, Lang lang);
	
	public abstract ActionResult apply(
		JavuServerConfig				config,
		Lang							lang,
		UiButton						btn
	);
	
	public String getId(){
		return pageId;
	}
	
	public String getParentId(){
		return parentId;
	}
	
	/**
	 * Created on first call, expanded, and reused afterwards.
	 */
	public TreeNode getTreeNode(){
		if(node == null){
			node = new TreeNode(this);
			node.setExpanded(true);
		}
		return node;
	}
	
	public boolean isEnabled(){
		return true;
	}
	
	public boolean hasApply(){
		return true;
	}
	
	protected boolean hasScroll(){
		return true;
	}
	
	/**
	 * Wizard pages are recognised only by the "cwp_" id prefix.
	 */
	public boolean isWizardPage(){
		return pageId.startsWith("cwp_");
	}
	
	public String getShortTitle(Lang lang){
		return null;
	}
	
	public String toString(){
		return getShortTitle(ui.getLang());
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getDescription(){
		return description;
	}
	
	/**
	 * A non-null title is the sign that prepareValues ran, so a subclass that leaves title null
	 * always reports false.
	 */
	public boolean wasPrepared(){
		return title != null;
	}
	

///////////////////////////////////////////////////////////////////////////
/// HTML
///////////////////////////////////////////////////////////////////////////
	
	public String getHtml(SortMap optionsSet){
		// The base version ignores optionsSet; subclasses may read it first.
		return context.getHtml();
	}
	
	public void setHtmlValues(SortMap values, SortMap valueMap){
		context.setHtmlValues(values, valueMap);
	}
	
	public int getHtmlRefresh(){
		return 0;
	}
	
	public String getHtmlJavaScriptFile(){
		return null;
	}
	
	public void getHtmlResource(String name, OutputStream stream){
	}
	
	public boolean isMultipartFormData(){
		return false;
	}
	
	public void setComponentValues() {
		context.setComponentValues();
	}
	
	public void updateDynamicEnable(){
	}
	
	/**
	 * Listeners are added only when the root component is first created, so repeated calls do not
	 * register this page twice. With hasScroll false nothing is cached, and each call fetches the
	 * root from the context again.
	 */
	public Component getComponent(){
		if(scroll != null)
			return scroll;
		WingComponent root = context.getComponent(false);
		if(root == null){
			root = context.getComponent(true);
			root.addActionListener(this);
			root.addItemListener(this);
		}
		if(hasScroll()){
			scroll = new WingScrollPane(root, false);
			return scroll;
		}else{
			return root;
		}
	}
	
	public void actionPerformed(ActionEvent e){
	}
	
	public void itemStateChanged(ItemEvent e){
	}

	public void textValueChanged(TextEvent e){
		
	}
	
}
