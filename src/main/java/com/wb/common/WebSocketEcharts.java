/*
 * WebSocket endpoint that groups open sockets by the id of the HTTP session they came from and
 * rebroadcasts every received text message to every socket in every group. Opening registers the
 * socket under its HTTP session; closing removes it and drops both map entries once a session has
 * no sockets left. Failures while opening close the socket, and when Var.showSocketError is set, a
 * stack trace is sent back to the client.
 */
package com.wb.common;

import com.wb.tool.HttpSessionConfig;
import com.wb.util.SysUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ServerEndpoint(value = "/webSocketEcharts",
configurator = HttpSessionConfig.class)
public class WebSocketEcharts{
	
	/**
	 * Keyed by HTTP session id; an entry is removed when that session's last socket closes.
	 */
	private static ConcurrentHashMap<String, HttpSession> httpSessionMap = new ConcurrentHashMap<String, HttpSession>();
	/**
	 * Lists are copy-on-write, so broadcasting can iterate while onClose removes elements without
	 * a ConcurrentModificationException.
	 */
	private static ConcurrentHashMap<String, List<Session>> webSocketSessionMap = new ConcurrentHashMap<String, List<Session>>();
	static Log log=LogFactory.getLog(WebSocketEcharts.class);
	
	@OnOpen
	public void onOpen(Session session, EndpointConfig conf){
		try{
			// The HTTP session must be in the handshake user properties under this key; if absent,
			// getId throws and the catch below rejects the socket.
			HttpSession httpSession = (HttpSession) conf.getUserProperties().get("WbHttpSession");
			String httpSessionId = httpSession.getId();
			httpSessionMap.put(httpSessionId, httpSession);
			if(webSocketSessionMap.containsKey(httpSessionId)){
				webSocketSessionMap.get(httpSessionId).add(session);
				log.debug("httpSessionId");
			}else{
				List<Session> webSocketListTemp= new CopyOnWriteArrayList<Session>();
				webSocketListTemp.add(session);
				webSocketSessionMap.put(httpSessionId, webSocketListTemp);
			}
		}catch(Throwable e){
			try{
				// CANNOT_ACCEPT is sent with the root error's text as the close reason.
				session.close(new CloseReason(CloseCodes.CANNOT_ACCEPT, SysUtil.getRootError(e)));
			}catch(Throwable ee){
				log.error("", ee);
			}
			if(Var.showSocketError){
				showException(session, e);
			}
		}
	}

	@OnMessage
	public static void onMessage(String message, Session session)
			throws Throwable{
		//全体推送
		Iterator<Entry<String, List<Session>>> it = webSocketSessionMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, List<Session>> entry = it.next();
			// Iterates a snapshot of each list, so sockets added or removed meanwhile do not
			// disturb this loop.
			for(Session wsSession:entry.getValue()){
				//已关闭或出错的Session不影响其余Session的推送
				try{
					wsSession.getBasicRemote().sendText(message);
				}catch(Exception e){
					log.error("", e);
				}
				// Logged once per recipient, so one message produces as many log lines as there
				// are open sockets.
				log.info("message:"+message);
			}
		}
	}

	@OnClose
	public void onClose(Session session, CloseReason reason){
		String webSocketSessionId = session.getId();
		//删除已关闭的Session
		Iterator<Entry<String, List<Session>>> it = webSocketSessionMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, List<Session>> entry = it.next();
			// Only the group holding this socket is touched; other HTTP sessions are left as they
			// are.
			if(entry.getValue().contains(session)){
				String httpSessionId = entry.getKey();
				List<Session> tempList = entry.getValue();
				//按对象删除：同一页面的两个Socket同时关闭时，下标会被另一线程改动
				for(Session tempSession : tempList){
					if(webSocketSessionId.equals(tempSession.getId())){
						tempList.remove(tempSession);
					}
				}
				// An empty group means the HTTP session has no sockets left, so both maps drop it;
				// the map iterator's remove deletes the entry.
				if(tempList.isEmpty()){
					httpSessionMap.remove(httpSessionId);
					it.remove();
				}
			}
		}
	}

	@OnError
	public void onError(Session session, Throwable error){
		if(Var.showSocketError){
			showException(session, error);
		}
	}
	/**
	 * 推送异常信息
	 * @param session
	 * @param exception
	 */
	private void showException(Session session, Throwable exception){
		// The full stack trace is rendered to text and sent only to the failing socket.
		StringWriter writer = new StringWriter();
		PrintWriter pwriter = new PrintWriter(writer, true);
		exception.printStackTrace(pwriter);
		pwriter.close();
		String errorMessage = writer.toString();
		try{
			session.getBasicRemote().sendText(errorMessage);
		}catch(IOException e){
			// A failed send is only logged, so error reporting never throws back into the
			// container.
			log.error(e);
		}
	}
}
