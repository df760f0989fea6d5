package com.wb.tool;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * WebSocket configurator that hands the HTTP session of the handshake to the endpoint, as the
 * user property "WbHttpSession" (read by WebSocketEcharts.onOpen).
 */
public class HttpSessionConfig extends ServerEndpointConfig.Configurator {
	/** Name of the user property holding the HttpSession. */
	public static final String SESSION_KEY = "WbHttpSession";

	/**
	 * Puts the handshake's HttpSession in the user properties. A handshake without a session
	 * leaves the property out, so the endpoint refuses the socket.
	 */
	@Override
	public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
		HttpSession httpSession = (HttpSession) request.getHttpSession();
		if (httpSession != null) {
			sec.getUserProperties().put(SESSION_KEY, httpSession);
		} else {
			sec.getUserProperties().remove(SESSION_KEY);
		}
	}
}
