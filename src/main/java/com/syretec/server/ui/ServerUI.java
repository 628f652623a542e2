/*
 * Runs the server's administration interface from one ordered list of pages, which serves two
 * front ends: an HTML admin panel built per HTTP request, and a desktop frame with a tray icon.
 * getPage, getNextWizardPage and getPrevWizardPage pick from that list based on the wizard flag in
 * the config, so the panel offers either wizard steps or admin pages. Form submissions from either
 * front end go through page.apply. A result flagged as a long operation is run on its own thread
 * and later reported through lopDone or the desktop callbacks. Localisation tables are rebuilt
 * from per-module files each time a module is registered.
 */
package com.syretec.server.ui;

import com.syretec.javux.desktop.JavuDesktop;
import com.syretec.javux.misc.StringFuns;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.util.log.JavuLogListener;
import com.syretec.javux.wings.ThreadUtils;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.dialogs.WingMessageBox;
import com.syretec.javux.wings.item.LabelItem;
import com.syretec.jj.Packet;
import com.syretec.jj.server.TokenCodec;
import com.syretec.server.JavuServer;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.http.container.RequestImpl;
import com.syretec.server.http.container.ResponseImpl;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Gets log notifications through logUpdated and passes them on as UPDATE_LOG refreshes of the
 * desktop log page.
 */
public class ServerUI  implements JjtpConfigKeys, JavuLogListener{
	/**
	 * Update kinds passed to refreshData; refreshDataOET has branches for UPDATE_SERVER and
	 * UPDATE_LOG.
	 */
	public static final int UPDATE_SERVER = 1;
	public static final int UPDATE_ROOM = 2;
	public static final int UPDATE_LOG = 3;

	private final JavuServerInstance javuServer;
	/**
	 * Ordered registry of every page. Its order sets the wizard step sequence, the order of the
	 * admin navigation tree and the fallback chosen by getPage.
	 */
	private Vector pages=new Vector();

	/**
	 * runLop sets this before starting the worker thread, and the worker clears it when done;
	 * volatile because request threads read it while the worker writes it.
	 */
	private volatile ActionResult lop;			//Long operation
	/**
	 * Published by the worker thread. The next HTTP request for the same page takes its error and
	 * clears it, so each result is reported once.
	 */
	private volatile ActionResult lopDone;		//Last finished long operation
	private Lang lang;							//Localisation
	private Vector langModules=new Vector();	//Modules for ui localisation
	private MainFrame mainFrame;				//Main ui frame
	/**
	 * Opaque handle returned by JavuDesktop; it stays null while no icon exists or when creating
	 * one failed.
	 */
	Object tray;								//System tray

	/**
	 * Renders and handles the admin button bar (ubar); the desktop frame also shows it when a
	 * close is cancelled.
	 */
	PageAdmServer pageServer ;
	/**
	 * getPage returns this page whenever no admin key is stored, so password setup always comes
	 * first.
	 */
	private PageWizAdmin pageSetPwd;
	private PageAdmLog pageLog;

	protected String messageVersion;		//Message for new server version
	protected String messageLogin;			//Message in case of JWD login error

	/**
	 * Form field names shared by the HTML writer and the request handler; ID_AUTH also names the
	 * session attribute that holds the accepted admin key.
	 */
	public static final String ID_NEXT = "guif_next";
	public static final String ID_PREV = "guif_prev";
	public static final String ID_APPLY = "guif_apply";
	public static final String ID_POST_PAGE = "guif_post_page";
	public static final String ID_AUTH = "guif_auth";
	/**
	 * Session attribute and hidden field for a per-session random token; a posted form is
	 * processed only when its token matches the session's.
	 */
	private static final String ID_FORM_TOKEN = "guif_form_token";
	private static final SecureRandom formTokenRandom = new SecureRandom();

	/**
	 * Registers style sheets and skins, then adds the pages; the insertion order below becomes the
	 * list order. Some page classes are added twice with different constructor arguments, which
	 * gives separate list entries.
	 */
	public ServerUI(JavuServerInstance javuServer){
		this.javuServer = javuServer;

		//Setup the skin
		String s= "olive";
		WingSkin.registerStyleSheet("skinsamples");
		WingSkin.registerStyleSheet("javuserver");
		// Resolves the class object passed to loadSkin and caches it in the static field, so later
		// instances skip the lookup.
		Class c = (serverUiClass!=null) ?
				serverUiClass : (serverUiClass = loadClass( "com.syretec.server.ui.ServerUI" ));
		WingSkin.loadSkin( "/skin/_common", true, c);
		WingSkin.loadSkin( "/skin/"+s, true, c);

		//Add ui pages
		addPage(pageSetPwd=new PageWizAdmin(this));
		addPage(new PageSetWizIntegration(this, true));
		addPage(new PageSetWizRooms(this, true));
		addPage(new PageSetWizBanner(this, true));
		addPage(new PageSetWizJWD(this, 0));
		addPage(pageServer=new PageAdmServer(this));
		addPage(pageLog=new PageAdmLog(this));
		addPage(new PageAdmSQL(this));
		addPage(new PageAdmMessage(this));
		addPage(new PageSettings(this));
		addPage(new PageSetAdmin(this));
		addPage(new PageSetLang(this));
		addPage(new PageSetLangedit(this));
		addPage(new PageSetHTTP(this));
		addPage(new PageSetJJTP(this));
		addPage(new PageSetDatabase(this));
		addPage(new PageSetWizJWD(this, 1));
		addPage(new PageSetWizJWD(this, 2));
		addPage(new PageSetAuth(this));
		addPage(new PageSetWizRooms(this, false));
		addPage(new PageSetRooms2(this));
		addPage(new PageSetWizBanner(this, false));
		addPage(new PageSetWizIntegration(this, false));
	}

	public JavuServerInstance getJavuServer(){
		return this.javuServer;
	}

	/**
	 * Loads the base module lazily on first use; addLangModule already calls reloadLang, so the
	 * explicit call reloads a second time.
	 */
	public Lang getLang(){
		if(lang==null){
			addLangModule("javuserver");
			reloadLang();
		}
		return lang;
	}
	/**
	 * Builds a fresh Lang from one file per registered module, named start path +
	 * lang/<language>.<module>.lang. For example, language en and module javuserver give
	 * lang/en.javuserver.lang. The field is replaced only at the end, so readers keep the previous
	 * table until then. With no language configured, the new table stays empty.
	 */
	public synchronized void reloadLang()
	{
		Lang lang=new Lang();
		String s = javuServer.getConfig().getString( ServerConfigKeys.SERVER_LANGUAGE );
		if( s != null )
			for( int i = 0; i < langModules.size(); i++ )
			{
				String module = (String)langModules.elementAt( i );
				lang.load( javuServer.getStartPath() + "lang" + File.separator + s + "." + module + ".lang" );
			}
		this.lang=lang;
	}

	/**
	 * A duplicate module is not added again, but every call still reloads all files.
	 */
	public void addLangModule(String s){
		if(!langModules.contains(s))
			langModules.addElement(s);
		reloadLang();
	}
	public void addPage(PageAbstract page)
	{
		addPage( page, null );
	}

	/**
	 * Inserts after the page whose id is pageIdAfter. When that id is null or not found, the page
	 * is appended, because the loop ends with i equal to size. Example: with ids [a,b,c] and
	 * pageIdAfter b, i becomes 2 and the page lands between b and c.
	 */
	public void addPage(PageAbstract page, String pageIdAfter){
		int i=pages.size();
		if(pageIdAfter!=null)
			for(i=0;i<pages.size();i++)
				if(((PageAbstract)pages.elementAt(i)).getId().equals(pageIdAfter)){
					i++;
					break;
				}
		pages.insertElementAt(page,i);
	}
	/**
	 * Scans forward from the entry after currPageId for the first enabled wizard page. A null or
	 * unknown id starts at 0, since findPage gives -1. A null result means no further step exists.
	 */
	protected PageAbstract getNextWizardPage(String currPageId)
	{
		int i=-1;
		if(currPageId!=null)
			i=findPage(currPageId);
		i++;
		for(;i<pages.size();i++){
			PageAbstract p=(PageAbstract)pages.elementAt(i);
			if(p.isEnabled() && p.isWizardPage())
				return p;
		}
		return null;
	}
	/**
	 * Scans backwards from the entry before currPageId for an enabled wizard page; a null id
	 * starts from the end. The loop runs only while i is above 0, so index 0 is never examined. An
	 * unknown id gives -2 and returns null at once.
	 */
	protected PageAbstract getPrevWizardPage(String currPageId)
	{
		int i=pages.size();
		if(currPageId!=null)
			i=findPage(currPageId);
		i--;
		for(;i>0;i--){
			PageAbstract p=(PageAbstract)pages.elementAt(i);
			if(p.isEnabled() && p.isWizardPage())
				return p;
		}
		return null;
	}
	/**
	 * Linear search by id; returns -1 when absent.
	 */
	private int findPage(String pageId)
	{
		for(int i=0;i<pages.size();i++){
			PageAbstract p=(PageAbstract)pages.elementAt(i);
			if(p.getId().equals(pageId))
				return i;
		}
		return -1;
	}
	/**
	 * Resolves a requested id to the page actually shown. The requested page is returned if it is
	 * enabled and matches the current mode (wizard or admin); otherwise the first matching page is
	 * chosen. In wizard mode the search resumes at the requested index, so a disabled step moves
	 * ahead to the next one. An unknown id, or admin mode, restarts the search at 0.
	 */
	public PageAbstract getPage(String pageId){
		if( javuServer.getConfig().getString( ServerConfigKeys.ADMIN_KEY_A4 ) == null )
			return pageSetPwd;

		final boolean run_wizard=javuServer.getConfig().getBoolean(ServerConfigKeys.UI_RUN_WIZARD);
		int i=-1;
		if(pageId!=null)
			i=findPage(pageId);
		if(i!=-1){
			PageAbstract p=(PageAbstract)pages.elementAt(i);
			if(p.isEnabled()&& p.isWizardPage()==run_wizard)
				return p;
		}
		if(i==-1 || !run_wizard)
			i=0;
		for(;i<pages.size();i++){
			PageAbstract p=(PageAbstract)pages.elementAt(i);
			if(p.isEnabled()&& p.isWizardPage()==run_wizard)
				return p;
		}
		return null;
	}

	/**
	 * Handles one admin panel request in stages: URL normalisation, client IP filter,
	 * authentication, form token, then either the progress page of a running long operation or the
	 * requested page after any posted form is processed. A successful apply saves the config, and
	 * a wizard page then redirects to the next step.
	 */
	public void getHtmlPage(RequestImpl request, ResponseImpl response) throws IOException
	{
		final Lang lang=getLang();
		String sUrl=request.getRequestURL().toString();
		String sUrlBase= sUrl.substring( 0, sUrl.length()-request.getRequestURI().length() ) +
							request.getServletPath();
		String sPageId=request.getPathInfo();
		// Redirects when path info is missing or lacks a leading slash, so the page id is always
		// the text after the first slash. A bare slash gives an empty id, which getPage resolves
		// through its fallback.
		if(sPageId==null || !sPageId.startsWith("/")){
			response.sendRedirect(response.encodeRedirectURL(sUrlBase+"/"));
			return;
		}
		sPageId=sPageId.substring(1);
		final SortMap parms=request.getParameters();

		response.setContentType("text/html; charset=UTF-8");

		//Check IP address of the request. For security reasons.
		try{
			String adminIp=javuServer.getConfig().getString(ServerConfigKeys.ADMIN_IP);
			String adminIpMask=javuServer.getConfig().getString(ServerConfigKeys.ADMIN_IP_MASK);
			if(adminIp!=null && adminIpMask!=null){
				InetAddress aIp=InetAddress.getByName(adminIp);
				InetAddress aMask=InetAddress.getByName(adminIpMask);
				InetAddress aReq=InetAddress.getByName(request.getRemoteAddr());
				byte[] bIp=aIp.getAddress();
				byte[] bMask=aMask.getAddress();
				byte[] bReq=aReq.getAddress();
				for(int i=0;i<4;i++)
					if(((bReq[i]^bIp[i])&bMask[i])!=0){
						response.sendError(403);
						return;
					}
			}
		}catch(UnknownHostException ex){}

		//Try to authorize with stored authorization key. Get stored key from session.
		boolean authOk=false;
		HttpSession session=request.getSession(false);
		String a4=javuServer.getConfig().getString(ServerConfigKeys.ADMIN_KEY_A4);
		if(a4==null) authOk=true;
		if(authOk==false && session!=null)
			if(a4.equals(session.getAttribute(ID_AUTH)))
				authOk=true;

		final String newAuth=request.getParameter(ID_AUTH);
		if(authOk==false && newAuth!=null){
			//if have a password in request compare encode of it to stored key
			if(TokenCodec.digestString(newAuth).equals(a4)){
				//right password
				authOk=true;
				//save new authorization key for convenient usage
				session=request.getSession(true);
				session.setAttribute(ID_AUTH, a4);
			}
		}

		//Authorization info request if auth check failed
		if(authOk==false){
			PrintWriter out=response.getWriter();
			pageBegin(out, getTitle(null), 0, null);
			out.println("<tr><td height='100%' align='center'>");
			out.println("<form action='"+UiField.value(sPageId)+"' method='post'>");
			out.println(lang.get("password:")+" <input class='ui_textfield' type='password' size='20' name='"+ID_AUTH+"' />");
			out.println("<input class='ui_button' type='submit' value='"+lang.get("Enter admin panel")+"' />");
			out.println("</form>");
			out.println("</td></tr>");
			pageEnd(out);
			return;
		}
		//form token bound to the admin session
		if(session==null)
			session=request.getSession(true);
		String formToken=(String)session.getAttribute(ID_FORM_TOKEN);
		if(formToken==null){
			formToken=newFormToken();
			session.setAttribute(ID_FORM_TOKEN, formToken);
		}
		PageAbstract page=null;
		//if we have unfinished lop use it page
		ActionResult lop=this.lop;
		String error=null;;
		if(lop!=null){
			page=lop.getPage();
		}else{
			//get page to process
			page=getPage(sPageId);
			//if requested page is wrong redirect to correct
			if(page==null){
				// Redirects to the first page valid for the current mode, so the browser URL names
				// the page actually shown.
				PageAbstract p=getPage(null);
				if(p!=null)
					response.sendRedirect(response.encodeRedirectURL(sUrlBase+"/"+p.getId()));
				else
					response.getWriter().print("wrong page");
				return;
			}
			//if we have just finished lop use it results
			boolean applyDone=false;
			boolean applyOk=false;
			final ActionResult lopDone=this.lopDone;
			// A finished long operation for this same page supplies the apply outcome once. A
			// result for another page stays until that page is requested.
			if(lopDone!=null && lopDone.getPage()==page){
				error=lopDone.error;
				this.lopDone=null;
				applyDone=true;
				if(error==null) applyOk=true;
			}

			if(applyDone==false){
				//if receive some data to process
				String sPost=(String)parms.get(ID_POST_PAGE);
				// A post is processed only when it names this page and carries the session's form
				// token; otherwise the page is simply rendered.
				if(sPost!=null && sPost.equals(sPageId) && formToken.equals(parms.get(ID_FORM_TOKEN))){
					UiButton actionButton=page.findActionButton(parms);
					//exec action
					if(parms.get(ID_NEXT)!=null ||
							parms.get(ID_APPLY)!=null ||
							actionButton!=null ){
						//retrive values from html
						page.setHtmlValues(parms, request.getFiles());
						//apply new settings
						ActionResult ar=page.apply(getJavuServer().getConfig(), lang, actionButton);
						if(ar!=null){
							if(ar.isLop()) lop=ar;
							error=ar.error;
						}
						applyDone=true;
						if(lop==null && error==null) applyOk=true;
					}else
					//prev wizard step
					if(parms.get(ID_PREV)!=null && page.isWizardPage()){
						PageAbstract p=getPrevWizardPage(sPageId);
						if(p!=null){
							response.sendRedirect(response.encodeRedirectURL(sUrlBase+"/"+p.getId()));
							return;
						}
					}else
					//process admin panel ubar
					{
						// Any other submit is matched against the admin bar buttons, which
						// pageServer handles for the current page.
						UiButton ubut=pageServer.findUBarButton(parms);
						if(ubut!=null){
							ActionResult ar=pageServer.applyUBar(page, getJavuServer().getConfig(), lang, ubut);
							if(ar!=null){
								if(ar.isLop()) lop=ar;
								error=ar.error;
							}
							applyDone=true;
							if(lop==null && error==null) applyOk=true;
						}
					}
				}
			}
			// After the password page, the newly stored key goes into the session at once, so the
			// next request does not ask for the password that was just set.
			if(applyOk){
				//if required save settings
				getJavuServer().getConfig().save();
				//redirect to next page
				if(page==pageSetPwd)
					request.getSession(true).setAttribute(ID_AUTH, javuServer.getConfig().getString(ServerConfigKeys.ADMIN_KEY_A4));
				// A wizard page leaves by redirect. When no next step exists or the wizard flag is
				// already off, the flag is cleared and saved, and the first admin page is chosen.
				if(page.isWizardPage()){
					PageAbstract p= getNextWizardPage(page.getId());
					boolean run_wizard=javuServer.getConfig().getBoolean(ServerConfigKeys.UI_RUN_WIZARD);
					if(p==null || !run_wizard){
						run_wizard=false;
						javuServer.getConfig().setBoolean(ServerConfigKeys.UI_RUN_WIZARD, run_wizard);
						javuServer.getConfig().save();
						p=getPage(null);
					}

					response.sendRedirect(response.encodeRedirectURL(
						sUrlBase+"/"+p.getId()));
					return;
				}
			}
			//use new or old values for next page generation
			if((lop==null && error==null) || page.wasPrepared()==false){
				//change values to comonent values
				page.prepareValues(getJavuServer().getConfig(), lang);
			}
			if(lop!=null){
				//if we are to start new lop
				response.setRunLater(lop);
			}
		}
		PrintWriter out=response.getWriter();
		// show lop page if server is restarting or shutting down
		if(lop!=null && (lop.getType()==ActionResult.RESTART ||
						lop.getType()==ActionResult.SHUTDOWN) ){
			out.println("<html>");
			out.println("<head>");
			out.println("<meta http-equiv='Content-Type' content='text/html; charset='UTF-8'>");
			out.println("<title>"+getTitle(lop.getPage())+"</title>");
			out.println("</head>");
			out.println("<body  marginheight='0' marginwidth='0' style='background-color:#dae5ac'>");
			out.println("<table height='100%' width='100%' border='0' cellspacing='0' cellpadding='0'>");
			out.println("<tr><td valign='top' align='center' style='background-color: #ffffff; font-size: 24px; font-weight: bold;font-family: Verdana, Helvetica, Arial, Tahoma;line-height: 210%'>");
			out.print("JavuServer");
			out.println("</td></tr>");
			out.println("<tr><td height='100%' align='center' style='font-weight: bold;font-family: Verdana, Helvetica, Arial, Tahoma;line-height: 210%'>");
			if(lop.getType()==ActionResult.RESTART){
				out.print(
					UiField.html(lang.get("Server is restarting now...")) );
				out.print(
					"<br><a href='"+sUrlBase+"/'>"+
					UiField.html(lang.get("To continue click this link after about 20 seconds."))+
					"</a>");
			}else
				out.print(UiField.html(lang.get("Server is halting now...\ngood bye")));
			out.println("</td></tr>");
			out.println("</table>");
			out.println("</body>");
			out.println("</html>");

			return;
		}

		// A plain long operation refreshes the page every 5 seconds, so the browser keeps polling
		// until lopDone is consumed. Otherwise the page sets the interval, and pageBegin writes
		// none for 0 or less.
		final int refresh=(lop!=null && lop.getType()==ActionResult.LOP) ? 5 : page.getHtmlRefresh();
		final String javaScriptFile=page.getHtmlJavaScriptFile();

		pageBegin(out, getTitle(page), refresh, javaScriptFile);

		final String title=page.getTitle();
		final boolean wizardPage=page.isWizardPage();

		if(title!=null && wizardPage){
			out.print("<tr><td valign='top'>");
			out.print(
			"<table width='100%' cellspacing='0' cellpadding='6'><tr><td class='ui_cwc_title'>" +
			UiField.html(title) +
			"</td></tr></table>");
			out.println("</td></tr>");
		}

		// With no operation running, the full form is drawn; its hidden fields carry the page id
		// and token checked on the next post.
		if(lop==null){
		//admin page begin
		final boolean useMultiPartForm=page.isMultipartFormData();
		out.println("<form enctype='"+(useMultiPartForm?"multipart/form-data":"application/x-www-form-urlencoded")+"' method='post' name='theform' action='"+page.getId()+"'>");
		out.println("<input type='hidden' name='"+ID_POST_PAGE+"' value='"+page.getId()+"' />");
		out.println("<input type='hidden' name='"+ID_FORM_TOKEN+"' value='"+formToken+"' />");
		//exhibit login error and version info
		if(messageLogin!=null || messageVersion!=null){
			String message;
			// Login and version messages share one box, the login message first when both are set.
			if(messageLogin!=null && messageVersion!=null) message=messageLogin+"\n"+messageVersion;
			else if (messageVersion!=null) message=messageVersion;
			else message=messageLogin;
			out.print("<tr><td valign='top'>");
			out.print(
			"<table width='100%' cellspacing='0' cellpadding='4'><tr><td align='center' class='ui_message'>" +
			UiField.html(message) +
			"</td></tr></table>");
			out.println("</td></tr>");
		}
		//exhibit ubar for administration panels
		if(!wizardPage){
			String s=pageServer.getUBarHtml();
			if(s!=null){
				out.print("<tr><td valign='top'>");
				out.print(
				"<table width='100%' cellspacing='0' cellpadding='4'><tr><td align='center'>" +
				s +
				"</td></tr></table>");
				out.println("</td></tr>");
			}
		}
		//exhibit page as wizard or as administration panel
		if(wizardPage){
			// Back is disabled when no earlier step exists, and Next reads Finish on the last
			// step. The same button row is drawn above and below the page body.
			String sPrevDisabled=(getPrevWizardPage(page.getId())!=null)?"":" DISABLED ";
			String sNextLabel=(getNextWizardPage(page.getId())!=null)?
					lang.get("Next >>"):
					lang.get("Finish");
			out.print("<tr><td align='right' valign='bottom'>");
			out.print("<table cellspacing='6' cellpadding='0' border='0'><tr>");
			out.println("<td><input class='ui_button' type='submit' name='"+ID_PREV+"' value='"+
			lang.get("<< Back")+"' "+sPrevDisabled+"/></td>");
			out.println("<td><input class='ui_button' type='submit' name='"+ID_NEXT+"' value='"+
			sNextLabel+"' /></td>");
			out.print("</tr></table>");
			out.println("</td></tr>");
			out.print("<tr><td align='center' height='100%'>");
			out.print(page.getHtml(parms));
			out.println("</td></tr>");
			out.print("<tr><td align='right' valign='bottom'>");
			out.print("<table cellspacing='6' cellpadding='0' border='0'><tr>");
			out.println("<td><input class='ui_button' type='submit' name='"+ID_PREV+"' value='"+
			lang.get("<< Back")+"' "+sPrevDisabled+"/></td>");
			out.println("<td><input class='ui_button' type='submit' name='"+ID_NEXT+"' value='"+
			sNextLabel+"' /></td>");
			out.print("</tr></table>");
			out.println("</td></tr>");
		}else{
			out.print("<tr><td height='100%' width='100%'>");
			out.print("<table cellpadding='4' height='100%' border='0' cellspacing='0'>");
			//exhibit navigation
			out.print("<tr><td rowspan='4' class='ui_tree' valign='top' height='100%'>");
			// sId[d] holds the last page id seen at depth d. A page's depth is one more than the
			// deepest slot holding its parent id, or 0 when it has no parent or the parent is not
			// found. Depths of 5 or more are drawn but not recorded. Example: a at depth 0, then b
			// with parent a matches sId[0], so d is 1 and one spacer image is drawn.
			String[] sId = new String[ 5 ];
			for( int i = 0; i < pages.size(); i++)
			{
				PageAbstract p=(PageAbstract)pages.elementAt(i);
				if(p.isWizardPage() || !p.isEnabled()) continue;

				final String sIdParent=p.getParentId();
				int d=0;
				if(sIdParent==null) d=0;
				else{
					for(d=sId.length;d>0;d--)
						if(sIdParent.equals(sId[d-1]))break;
				}
				final String s=p.getId();
				if(d<sId.length) sId[d]=s;

				for(int g=0;g<d;g++){
					out.print("<img src='res/empty.gif' width='16' height='16' border='0' />");
				}

				String sShortTitle=p.getShortTitle(lang);
				// Spaces become &nbsp; so titles do not wrap inside the tree column.
				sShortTitle=StringFuns.replaceAll(sShortTitle, " ", "&nbsp;");

				// Other pages become relative links to their id; the current page is shown bold
				// without a link.
				if(page!=p){
					out.print("<a href='");
					out.print(s);
					out.print("'>");
					out.print(sShortTitle);

					if(page!=p){
						out.println("</a><br>");
					}
				}else{
					out.print("<b>");
					out.print(sShortTitle);
					out.println("</b><br>");
				}
			}
			out.println("</td>");
			//start exhibit page content
			out.print("<td class='ui_adm_title' align='center' width='100%'>");
			out.print(UiField.html(page.getTitle()));
			out.println("</td></tr>");
			// Pages with an apply action get an Apply button above and below their body.
			if(page.hasApply()){
				out.print("<tr><td align='right' valign='bottom'>");
				out.println("<input class='ui_button' type='submit' name='"+ID_APPLY+"' value='"+
				lang.get("-- Apply --")+"' />");
				out.println("</td></tr>");
			}
			out.print("<tr><td align='center' height='100%' width='100%'>");
			out.print(page.getHtml(parms));
			out.println("</td></tr>");
			if(page.hasApply()){
				out.print("<tr><td align='right' valign='bottom'>");
				out.println("<input class='ui_button' type='submit' name='"+ID_APPLY+"' value='"+
				lang.get("-- Apply --")+"' />");
				out.println("</td></tr>");
			}
			out.println("</table></td></tr>");
			//end exhibit page content
		}
		if(error!=null){
			out.print("<tr><td valign='bottom'>");
			out.print(
			"<table width='100%' cellspacing='0' cellpadding='6'><tr><td align='center' class='ui_error'>" +
			UiField.html(error) +
			"</td></tr></table>");
			out.println("</td></tr>");
		}
		final String description=page.getDescription();
		if(description!=null){
			out.print("<tr><td valign='bottom'>");
			out.print(
			"<table width='100%' cellspacing='0' cellpadding='6'><tr><td align='center' class='ui_info'>" +
			UiField.html(description) +
			"</td></tr></table>");
			out.println("</td></tr>");
		}

		out.println("</form>");
		//admin page end
		}else{
			//lop print
			String info="";

			// Progress view shown while the operation runs; the refresh set above reloads it until
			// the result arrives.
			out.print("<tr><td height='100%'>");
			out.print(
			"<table width='100%' height='100%' cellspacing='0' cellpadding='6'><tr><td align='center' class='ui_cwc_lop'><img align='absmiddle' src='res/progress.gif' />" +
			UiField.html(lop.lopMessage) +
			"<br><b>" +
			info +
			"</b></td></tr></table>");
			out.println("</td></tr>");

		}

		pageEnd(out);
	}
	/**
	 * Writes the document head and opens the outer table whose rows the caller adds; pageEnd
	 * closes it, so each call must be paired with one.
	 */
	private void pageBegin(PrintWriter out, String title, int refresh, String javaScriptFile){
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv='Content-Type' content='text/html; charset='UTF-8' />");
		out.println("<link rel='stylesheet' href='res/javuserver_simple.css' type='text/css' />");
		out.println("<link rel='stylesheet' href='res/javuserver.css' type='text/css' media='all' />");
		out.println("<title>"+title+"</title>");
		if(refresh>0)
			out.println("<meta http-equiv='refresh' content='"+refresh+"'>");
		if(javaScriptFile!=null)
			out.println("<script language='JavaScript' src='"+javaScriptFile+"' type='text/javascript'></script>");
		out.println("</head>");
		out.println("<body  marginheight='0' marginwidth='0'>");
		out.print("<table height='100%' width='100%' border='0' cellspacing='0' cellpadding='0'>");
		out.print("<tr><td valign='top'>");
		out.print("<table width='100%' cellspacing='0' cellpadding='0' border='0'>");
		out.print("<tr><td class='ui_top_left' align='left'>");
		out.print("<img src='res/javuserver_top_left.gif' /></td>");
		out.print("<td class='ui_top_left' align='right'>");
		out.print("<img src='res/javuserver_top_left2.gif' /></td>");
		out.print("<td class='ui_top_right' align='left'>");
		out.print("<img src='res/javuserver_top_right2.gif' /></td>");
		out.print("<td class='ui_top_right' align='right'>");
		out.print("<img src='res/javuserver_top_right.gif' /></td>");
		out.print("</tr></table>");
		out.println("</td></tr>");
	}
	/**
	 * Returns 16 random bytes as 32 lowercase hex digits. OR-ing 0x100 forces three digits, so
	 * substring(1) keeps a leading zero: byte 0x0a gives 10a, then 0a.
	 */
	private static String newFormToken(){
		byte[] b=new byte[16];
		formTokenRandom.nextBytes(b);
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<b.length;i++)
			sb.append(Integer.toHexString((b[i]&0xff)|0x100).substring(1));
		return sb.toString();
	}
	private void pageEnd(PrintWriter out){
		out.println("</table>");
		out.println("</body>");
		out.println("</html>");
	}
	/**
	 * A plain long operation runs on a new thread, with lop set for its duration. On completion
	 * lopDone is published before lop is cleared, so a polling request sees either the running or
	 * the finished operation. With a frame, the result goes to the wizard or admin callback on the
	 * UI thread; without one, the config is saved on success. Start, restart and shutdown only run
	 * on a thread and never touch lop. Other types are ignored.
	 */
	protected void runLop( final ActionResult newLop){
		if( newLop.getType() == ActionResult.LOP ){
			lop=newLop;
			if( mainFrame != null ){
				mainFrame.onLopBegin( lop );
			}
			( new Thread( new Runnable(){
				public void run(){
					newLop.runLop();
					lopDone = newLop;
					lop = null;
					if(mainFrame!=null){
						ThreadUtils.invokeLater( new Runnable() {
							public void run(){
								if(newLop.getPage().isWizardPage())
									onWizardNext( newLop.getPage(), newLop.error);
								else
									onAdminApply2( newLop.getPage(), newLop.error, true);
							}
						});
					}else {
						if(newLop.error==null)
							getJavuServer().getConfig().save();
					}
				}
			} ) ).start();
		}else
		if(newLop.getType()==ActionResult.START || newLop.getType()==ActionResult.RESTART || newLop.getType()==ActionResult.SHUTDOWN){
			( new Thread( new Runnable() {
				public void run(){
					newLop.runLop();
				}
			} ) ).start();
		}
	}
	/**
	 * Resources are looked up through getPage, so the password-page and mode rules apply to them
	 * as well.
	 */
	public void getHtmlPageResource(String sPageId, String sResourceName, OutputStream out)
	{
		PageAbstract p=getPage(sPageId);
		if(p!=null)
			p.getHtmlResource(sResourceName, out);
	}

	/**
	 * No page gives the version title and wizard pages get the wizard title; otherwise the title
	 * carries the value from jjtpServer.getServerSecret when one is set.
	 */
	public String getTitle(PageAbstract p)
	{
		if(p==null)
			return "JavuServer "+JavuServer.APP_VERSION;
		if(p.isWizardPage())
			return "JavuServer "+getLang().get("Quick start wizard");
		String name=javuServer.jjtpServer.getServerSecret();
		if(name==null)
			name="JavuServer";
		else
			name="JavuServer - "+name;
		return name;
	}

	/**
	 * Defers showGUI to the UI thread through ThreadUtils.
	 */
	public void showGUIpoet(){
		try{
			ThreadUtils.invokeLater( new Runnable() {
				public void run(){
					ServerUI.this.showGUI();
				}
			});
		}catch( Throwable e){}
	}

	/**
	 * Creates the frame once, at least 640x560 or its preferred size and at most the screen size,
	 * then centres it. Example: preferred 700x500 on a 1280x1024 screen gives 700x560 at
	 * (290,232). Returns false if any step throws, for example without a display. The tray icon is
	 * removed afterwards in both cases.
	 */
	public boolean showGUI()
	{
		boolean noAwt=false;
		createTray();
		try{
			if(mainFrame==null){
				mainFrame=new MainFrame(javuServer);
				//Create components
				mainFrame.pack();
				//frame pos and size
				Dimension ds=Toolkit.getDefaultToolkit().getScreenSize();
				int w=640;
				int h=560;
				Dimension de=mainFrame.getPreferredSize();
				//not smaller than the preferred size
				if(de.width>w) w=de.width;
				if(de.height>h) h=de.height;
				//not larger than the screen
				if(ds.width<w) w=ds.width;
				if(ds.height<h) h=ds.height;

				//set size and location
				mainFrame.setBounds((ds.width-w)/2, (ds.height-h)/2, w, h);
			}
			mainFrame.showFrame();
		}catch( Throwable e){
			noAwt=true;
		}
		if(tray!=null) JavuDesktop.the().removeTrayIcon(tray);
		return noAwt==false;
	}
	/**
	 * Asks before closing a visible frame unless the don't-ask option is set or the server is
	 * closing. The checkbox choice is saved before the answer is checked. Any result other than 1
	 * cancels and shows the server page. Afterwards the tray icon is removed if the server is
	 * closed, otherwise shown.
	 */
	public void hideGUI(){
		if(mainFrame!=null){
			boolean appClose=javuServer.isClosed();
			if(mainFrame.isVisible()){
				if(javuServer.getConfig().getBoolean(ServerConfigKeys.UI_CLOSE_DONT_ASK)==false && appClose==false){
					//ask before closing the window
					Lang lang=getLang();
					final WingCheckBox cb=new WingCheckBox(lang.get("Don't show this message again"));
					final Object items[]={
						new LabelItem(lang.get("JavuServer is still working.\nClosing this window will not stop the server.\nTo stop the server click 'Shutdown Server' button.\nAre sure to close this window ?"), WingSkin.getImage("js.progress", null)),
						cb};
					WingMessageBox mb = new WingMessageBox(mainFrame, "JavuServer", items, lang.get("Yes"), lang.get("No"), null);
					mb.showMessage(mainFrame);
					if(cb.isSelected()){
						javuServer.getConfig().setBoolean(ServerConfigKeys.UI_CLOSE_DONT_ASK, true);
						javuServer.getConfig().save();
					}
					if(mb.result!=1) {
						//close canceled -  show server page
						mainFrame.showPage(pageServer);
						return;
					}
				}
				mainFrame.setVisible(false);
				mainFrame.dispose();
			}
			if(appClose)
				destroyTray();
			else
				showTray();
		}
	}
    /**
     * Adds the icon only when the tray option is enabled in the config.
     */
    public void showTray(){
    	createTray();
		if(tray!=null)
    		if(javuServer.getConfig().getBoolean(ServerConfigKeys.UI_SHOW_TRAY_ICON)){
    			if(tray!=null)
    				JavuDesktop.the().addTrayIcon(tray);
    		}
    }
    /**
     * A click on the icon reopens the frame; if creation throws, tray stays null.
     */
    public void createTray(){
    	if(tray==null){
    		try{
    			tray=JavuDesktop.the().createTrayIcon(
					WingSkin.getImage("js.icon16", null).getImage(),
					"JavuServer",
					new MouseAdapter() {
						public void mouseClicked(MouseEvent e) {
							if(e.getSource()==tray)
								showGUI();
						}
					}
				);
    		}catch( Throwable e){}
    	}
    }
	private void destroyTray() {
		if(tray!=null)
			JavuDesktop.the().removeTrayIcon(tray);
		tray=null;
	}
	public boolean isTray() {
		return tray!=null;
	}
	public void logUpdated(){
		refreshData(UPDATE_LOG);
	}
	/**
	 * Hands the refresh to the UI thread, and only when a frame exists.
	 */
	public void refreshData(final int nUpdateType)
	{
		if(mainFrame!=null){
			ThreadUtils.invokeLater( new Runnable() {
				public void run(){
					refreshDataOET(nUpdateType);
				}
			});
		}
	}
	/**
	 * A server update refreshes the server page when it is current and always replaces the button
	 * bar; a log update refreshes the log page when it is current. With the frame hidden or
	 * absent, a server update after close removes the tray icon.
	 */
	protected void refreshDataOET( int nUpdateType)
	{
		if(mainFrame!=null && mainFrame.isVisible()){
			if(nUpdateType==UPDATE_SERVER){
				if(mainFrame.getCurrentPage()==pageServer)
					pageServer.refreshData(getLang());
				mainFrame.setUBar(pageServer.getUBarComponent());
			}
			else
			if(nUpdateType==UPDATE_LOG){
				if(mainFrame.getCurrentPage()==pageLog)
					pageLog.refreshLog();
			}
		}
		if(tray!=null && (mainFrame==null || mainFrame.isVisible()==false) ){
			if(nUpdateType==UPDATE_SERVER){
				if(javuServer.isClosed()==true){
					//уничтожаем трей
					destroyTray();
				}
			}
		}
	}
	/**
	 * A result of 0 clears the message. Any other code gets a generic line with the code, a
	 * localised reason for each code listed below, and a closing note; the extra lang.get
	 * arguments go with the ??1 marks in the keys. The HTML panel reads the field on its next
	 * render, and the frame is refreshed on the UI thread.
	 */
	public void showWarningLogin(int nLoginResult) {
		final String sMessage;
		if(nLoginResult==0) sMessage=null;
		else{
			Lang lang=getLang();
			String s=lang.get("Can't login to JWD. Code ??1. ", String.valueOf(nLoginResult));
			switch(nLoginResult){
			case 5502:
				s+=lang.get("Server require update. Version ??1 is out-of-date", JavuServer.APP_VERSION);
				break;
			case 5150:
				s+=lang.get("No server response. Please check Internet connection.");
				break;
			case 5507:
				s+=lang.get("Server not configured.");
				break;
			case 5503:
				s+=lang.get("Server ID not registered.");
				break;
			case 5504:
				s+=lang.get("Wrong server password.");
				break;
			case 5509:
				s+=lang.get("Server registration not confirmed yet.\nFollow the verification email, that has been sent to ??1\nAfter confirmation restart the server.", javuServer.getConfig().getString( JjtpConfigKeys.jwdEmail));
				break;
			case 5510:
				s+=lang.get("Server is blocked by moderator.\nContact ??1", Packet.HOST_LOCAL);
				break;
			case 5508:
				s+=lang.get("Wrong registration email.\nCan't send confirmation to ??1", javuServer.getConfig().getString( JjtpConfigKeys.jwdEmail));
				break;
			}
			sMessage=s+lang.get("\nWithout JWD can't display your banner.");
		}
		this.messageLogin=sMessage;
		if( mainFrame != null )
		{
			ThreadUtils.invokeLater( new Runnable() {
				public void run()
				{
					mainFrame.refreshMessage();
				}
			} );
		}
	}

	/**
	 * A null version clears the version message.
	 */
	public void showVersionInfo(String sVersionNew)
	{
		final String sMessage;
		if(sVersionNew==null) sMessage=null;
		else{
			sMessage=getLang().get("New JavuServer ??1 is available for download.", sVersionNew);
		}
		// The HTML panel picks this up on its next render; the desktop frame is refreshed on the
		// UI thread.
		this.messageVersion=sMessage;
		if(mainFrame!=null){
			ThreadUtils.invokeLater( new Runnable() {
				public void run(){
					mainFrame.refreshMessage();
				}
			});
		}
	}

	/**
	 * Desktop counterpart of the HTML Next button: copies component values into the page and
	 * applies them, and a long-operation result continues later through runLop.
	 */
	public void onWizardNext(PageAbstract page) {
		page.setComponentValues();
		final ActionResult ar=page.apply(getJavuServer().getConfig(), getLang(), null);
		if(ar==null) onWizardNext(page, null);
		else if(ar.isLop()==false) onWizardNext(page, ar.error);
			else runLop(ar);
	}
	/**
	 * On success, moves to the next step, or turns the wizard off and shows the first admin page
	 * when none is left, then saves the config. On error, stays on the page and shows the message.
	 */
	private void onWizardNext(PageAbstract page, String error)
	{
		if(error==null){
			PageAbstract p=getNextWizardPage(page.getId());
			boolean run_wizard=javuServer.getConfig().getBoolean(ServerConfigKeys.UI_RUN_WIZARD);
			if(p==null || !run_wizard){
				javuServer.getConfig().setBoolean(ServerConfigKeys.UI_RUN_WIZARD, false);
				p=getPage(null);
			}
			javuServer.getConfig().save();
			if(p==null) p=getPage(null);
			mainFrame.showPage(p);
		}else{
			mainFrame.showPage(page);
			mainFrame.setError(error);
		}
	}
	/**
	 * Does nothing when no earlier wizard step exists.
	 */
	public void onWizardPrev(PageAbstract page)
	{
		PageAbstract p= getPrevWizardPage(page.getId());
		if(p!=null){
			mainFrame.showPage(p);
		}
	}

	/**
	 * A non-null srv routes the button to the admin bar handler; otherwise the page's own apply
	 * runs.
	 */
	public void onAdminApply(PageAbstract page, UiButton button, PageAdmServer srv) {
		page.setComponentValues();
		ActionResult ar=null;

		if(srv!=null) ar=srv.applyUBar(page, getJavuServer().getConfig(), getLang(), button);
		else ar=page.apply(getJavuServer().getConfig(), getLang(), button);

		if(ar==null) onAdminApply2(page, null, false);
		else if(ar.isLop()==false) onAdminApply2(page, ar.error, false);
			else runLop(ar);
	}
	/**
	 * On success, saves the config and updates integration services before showing the page. On
	 * error, the page is shown again only when showPage is true, as on the long-operation
	 * callback. The error and the button bar are refreshed either way.
	 */
	private void onAdminApply2(PageAbstract page, String error, boolean showPage)
	{
		if(error==null){
			javuServer.getConfig().save();
			//update integration services
			javuServer.updateIntegration();
		}
		if(error==null || showPage){
			mainFrame.showPage(page);
		}
		mainFrame.setError(error);
		mainFrame.setUBar(pageServer.getUBarComponent());
	}

	/**
	 * Returns the live list itself, so changes made by the caller alter the registry.
	 */
	public Vector getPages() {
		return pages;
	}

	static Class serverUiClass = null;

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the constructor
	 * needs no throws clause.
	 */
	static Class loadClass(String className) {
		try
		{
			return Class.forName( className );
		}
		catch( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
