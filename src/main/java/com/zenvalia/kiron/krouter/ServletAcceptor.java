/*
 * Serves browser clients of the KRouter over HTTP. init starts the router, server peer, lease
 * manager, RMI server and traffic monitor. Each POST body is a URL-encoded JSON object. doPost
 * finds the client's KIP in a cookie or in the body, and issues and registers a new one when
 * neither names a live router connection. It then hands the client's packets to that client's
 * BrowserKRouterConnection and returns the packets waiting for it as JSON. The static enabled flag
 * is shared by all requests.
 */
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.HTTPHeaderParser;
import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.Utils;
import com.zenvalia.kiron.krouter.recorder.RecordedKRouterConnection;
import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.kvn.Packet;
import com.zenvalia.kiron.kvn.TrafficMonitor;
import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.leasing.SingletonLeaseManager;
import com.zenvalia.logging.VLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServletAcceptor extends HttpServlet{
	
	/**
	 * When false, a POST whose Referer lacks "admin" gets an empty body and nothing else happens.
	 */
	private static boolean enabled=true;
	
	static VLogger logger = VLogger.getVLogger(ServletAcceptor.class);
	
	private static final long serialVersionUID = -8621745660265204159L;

	/**
	 * Each service is started through its static init or getInstance call, in the order written.
	 */
	public void init() {
		//Start the KRouter from krouter.properties
		KRouter.init();
		//Start the server peer from kpeer.properties
		Peer.initialize();
		//Start leasing
		SingletonLeaseManager.getInstance();
		//Start RMI
		RMIServer.getInstance();
		//Start the traffic monitor
		TrafficMonitor.getInstance();
	   
		logger.info("KRouter started");
	}

	/**
	 * Stops the lease manager before the router. RMI and the traffic monitor are not stopped here.
	 */
	public void destroy(){
		SingletonLeaseManager.getInstance().kill();
		KRouter.getInstance().kill();
		logger.info("KRouter killed");
	}
	
	public static synchronized void setEnabled(boolean enabled){
		ServletAcceptor.enabled=enabled;
	}
	
	public static synchronized boolean isEnabled(){
		return enabled;
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		if(enabled==false){
			String referer=request.getHeader("referer");
			// A missing Referer counts as lacking "admin". The empty reply is marked uncacheable.
			if(referer==null || referer.indexOf("admin")==-1){
				response.setContentType("text/plain;charset=utf-8");
				response.setHeader("Cache-Control", "no-cache");
				response.setHeader("Pragma","no-cache");
				response.setDateHeader ("Expires", -1);
				PrintWriter out=response.getWriter();
				out.print("");
				return;
			}
		}
		
		request.setCharacterEncoding("UTF-8");
		//create a JSR-168 session if it doesn't exists
		boolean createJsrSession=PeerProperties.getProperty("createJsrSession", "true").equalsIgnoreCase("true")?true:false;
		if(createJsrSession){
			request.getSession();
		}
		
		// The whole body is URL-decoded before JSON parsing, so "%7B" becomes "{".
		String data=URLDecoder.decode(Utils.streamToString(request.getInputStream()), "UTF-8");
		String kIP=null;
		
		JSONObject jsonResponse=new JSONObject();
		Collection fromClientPackets=new ArrayList();
		JSONObject jsonRequest;
		
		try{	
			
			//Trying to retrieve KIP
			Cookie[] cookies=request.getCookies();
			
			//Try to recover existing KIP from cookies
			if(cookies!=null)
				for(int i=0;i<cookies.length;i++) {
					// The cookie name comes from the cookieName property (default "KIP"), and the
					// first matching cookie wins.
					if(cookies[i].getName().equals(PeerProperties.getProperty("cookieName", "KIP"))) {
						kIP=cookies[i].getValue();
						break;
					}
				}
			
			//In this state, if kIP==null then there's no KIP
			
			//If there is a KIP replace the tag $nokip$
			if(kIP!=null && data.indexOf("$nokip$")>0){
				data=data.replaceAll("\\$nokip\\$", kIP);
				jsonResponse.put("KIP", kIP);
			}
			
			// A body that is not JSON jumps to the outer catch, and the request ends with nothing
			// written.
			jsonRequest=new JSONObject(data);
			//If there is not a KIP in the cookies, search KIP in REQUEST
			//IF WE CAN NOT RECOVER A VALID KIP
			//		(we have a non valid kIP in cookies or request)
			//OR
			//		(there is no kIP in cookies nor in the request)
			// A NEW KIP WILL BE CREATED
			
			
			try{
				//If there was no kip in the cookies search kip in request
				if(kIP==null) kIP=jsonRequest.getString("KIP");
				//If we don't have a valid kip a new one is created
				if(!KRouter.getInstance().connectionExists(kIP)) throw new JSONException("Missing KIP");
			}catch(JSONException e){
				// Missing User-agent or Accept-Language headers become empty strings for the
				// parser.
				String userAgent=request.getHeader("User-agent");
				userAgent=userAgent!=null?userAgent:"";
				String language=request.getHeader("Accept-Language");
				language=language!=null?language:"";
				HTTPHeaderParser parser=new HTTPHeaderParser(userAgent,language);
				
				// A non-null oldKip means the client sent a stale KIP, and the router is told of
				// the change. Null means a first visit.
				String oldKip=kIP;
				//Retrieving KIP from virtual DHCP (client remote address)
				kIP=KRouter.getInstance().VDHCP(request.getRemoteAddr());
				//If we have an old KIP, update the route
				if(oldKip!=null) KRouter.getInstance().notifyKipChanged(oldKip, kIP);
				else KRouter.getInstance().notifyNewKip(kIP);
				//Register the browser connection
				String ip=request.getHeader("X-Forwarded-For");
				
				// Only the first entry of X-Forwarded-For is kept, so "a, b" becomes "a".
				if ( ip == null ) {
					ip = request.getRemoteAddr();
				} else{
					int cIdx = ip.indexOf(",");
					if(cIdx>=0) {
						ip = ip.substring(0,cIdx);
					}
				}
				 
				// The third argument is true only when the client had no earlier KIP.
				ConnectionInformation connectionInformation=new ConnectionInformation(ip,kIP,oldKip==null,
						parser.getLanguage(),parser.getPlatform(),parser.getTerminal(),"http");
				BrowserKRouterConnection browserKRouterConnection=new BrowserKRouterConnection(connectionInformation);
				browserKRouterConnection.setCurrentHttpServletRequest(request);
				browserKRouterConnection.setCurrentHttpServletResponse(response);
				browserKRouterConnection.copyCookies(request.getCookies());
				// The connection is registered under the socket's remote address, not the
				// forwarded one.
				KRouter.getInstance().registerConnection(request.getRemoteAddr(),kIP,browserKRouterConnection);
				
				// The body is re-parsed after the placeholder swap, so its packets carry the newly
				// issued KIP.
				data=data.replaceAll("\\$nokip\\$", kIP);
				jsonRequest=new JSONObject(data);
				jsonResponse.put("KIP", kIP);
				
				//Set cookie
				Cookie cookie= new Cookie(PeerProperties.getProperty("cookieName", "KIP"),kIP);
				cookie.setPath("/");
				// The age is in seconds: 259200 / 86400 = 3 days. Zero or less leaves the max age
				// unset, which makes it a browser-session cookie.
				int coookieAge=Integer.parseInt(PeerProperties.getProperty("http.cookie.age", "259200"));
				if(coookieAge>0)  cookie.setMaxAge(coookieAge);
				response.addCookie(cookie);
			}
			
			// Each element must have dst, CID and msg. Any missing field drops the whole request,
			// even when a new cookie has already been added.
			JSONArray jsonPackets=jsonRequest.getJSONArray("packets");
						
			//PACKETS IN
			for(int i=0;i<jsonPackets.length();i++){
				JSONObject jsonPacket=jsonPackets.getJSONObject(i);
				// The source is always the resolved KIP, whatever the client sent.
				Packet packet=new Packet(kIP,jsonPacket.getString("dst"),jsonPacket.getString("CID"),jsonPacket.getString("msg"));
				fromClientPackets.add(packet);
				TrafficMonitor.getInstance().sendToAll(packet);
			}
		}catch(JSONException e){
			logger.debug("Kiron entrypoint: ignoring malformated msg: "+data);
			return;
		}
		try{
			KRouterConnection connection=KRouter.getInstance().getConnection(kIP);
			// Packets are read before this lookup, so with no connection they are never delivered.
			if(connection==null) {
				logger.debug("No browserConnections for kip:"+kIP);
				return;
			} else{
				BrowserKRouterConnection browserKRouterConnection=null;
				// A RecordedKRouterConnection is swapped in the router for a live connection built
				// from it. Any other type leaves the variable null, so the call below throws and
				// the generic handler writes an empty body.
				if(connection instanceof BrowserKRouterConnection){
					browserKRouterConnection=(BrowserKRouterConnection)connection;
				}else if(connection instanceof RecordedKRouterConnection){
					logger.debug("Live RecordedKRouterConnection detected, converting to BrowserKRouterConnection");
					//Replace the RecordedKRouterConnection with a live one
					RecordedKRouterConnection recordedKRouterConnection=(RecordedKRouterConnection)connection;
					browserKRouterConnection=new BrowserKRouterConnection(recordedKRouterConnection);
					browserKRouterConnection.setCurrentHttpServletRequest(request);
					browserKRouterConnection.setCurrentHttpServletResponse(response);
					browserKRouterConnection.copyCookies(request.getCookies());
					KRouter.getInstance().replaceConnection(request.getRemoteAddr(),kIP,browserKRouterConnection);
				}
				
				// The lease is renewed, and the current request, response and cookies are bound on
				// every poll, so the connection always refers to this exchange.
				browserKRouterConnection.renewLease();
				browserKRouterConnection.setCurrentHttpServletRequest(request);
				browserKRouterConnection.copyCookies(request.getCookies());
				browserKRouterConnection.setCurrentHttpServletResponse(response);
				
				//PACKETS IN
				browserKRouterConnection.sendLocalPackets(fromClientPackets);

				// The CIDs come from the body's "sockets" array. getSocketsCID returns null when
				// that array is missing.
				Collection packets=browserKRouterConnection.transferPackets(getSocketsCID(data));
				JSONArray jsonPackets=new JSONArray();
								
				// Each outgoing packet is passed to the traffic monitor and reduced to its CID and
				// msg.
				if(packets!=null){
					for(Iterator i=packets.iterator();i.hasNext();){
						Packet packet=(Packet)i.next();
						TrafficMonitor.getInstance().sendToAll(packet);
						JSONObject jsonPacket=new JSONObject();
						jsonPacket.put("CID", packet.getCommunicationID());
						jsonPacket.put("msg", packet.getMsg());
						jsonPackets.put(jsonPacket);
					}
				}
				
				jsonResponse.put("packets", jsonPackets);
				
				response.setContentType("text/plain;charset=utf-8");
				response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
				PrintWriter out=response.getWriter();
				out.print(jsonResponse.toString());
			}
		}catch(Exception e){
			// Any failure in this phase is logged, and the client gets an empty text body.
			logger.error("Handling browser request", e);
			
			response.setContentType("text/plain;charset=utf-8");
			PrintWriter out=response.getWriter();
			out.print("");
		}
	}
	
	/**
	 * Re-parses the body and copies its "sockets" strings, so ["a","b"] becomes {"a","b"}. A
	 * missing array or a non-string element logs an error and returns null.
	 */
	private String[] getSocketsCID(String data){
		try {
			JSONObject jsonRequest = new JSONObject(data);
			JSONArray sockets=jsonRequest.getJSONArray("sockets");
			String result[]=new String[sockets.length()];
			for(int i=0;i<sockets.length();i++)
				result[i]=sockets.getString(i);
			return result;
		} catch (JSONException e) {
			logger.error("gettind CIDS", e);
		}
		return null;
	}
	
	/**
	 * GET only returns a fixed text line.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response){
		try {
			PrintWriter out=response.getWriter();
			out.print("KRouter - configuration");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
