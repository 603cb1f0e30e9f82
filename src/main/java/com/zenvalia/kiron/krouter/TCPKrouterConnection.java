/*
 * Handles the router end of one TCP client link. The first line read is a handshake whose second
 * ':'-separated field is a KIP, or "VDHCP" to ask for a new one. The handshake registers the
 * connection with KRouter and replies "KIP:<kip>". After that, each line is a JSON packet passed
 * to the connection listener. Closing removes the connection from its TCPAcceptor, and from
 * KRouter if the handshake finished.
 */
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.kvn.Packet;
import com.zenvalia.kiron.kvn.TCPConnection;
import com.zenvalia.logging.VLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class TCPKrouterConnection extends TCPConnection{
	
	static VLogger logger = VLogger.getVLogger(TCPKrouterConnection.class);

	/**
	 * Static, so one switch covers every TCP connection. While false, received lines are read and
	 * thrown away.
	 */
	private static boolean enabled = true;
	
	private TCPAcceptor tcpAcceptor;
	
	public static synchronized boolean isEnabled(){
		return enabled;
	}
	
	public static synchronized void setEnabled(boolean enabled){
		TCPKrouterConnection.enabled=enabled;
	}
	
	public TCPKrouterConnection(TCPAcceptor tcpAcceptor,Socket socket){
		super();
		this.tcpAcceptor=tcpAcceptor;
		// connectionSocket, handShaking, receiver and connectionInformation are inherited fields
		// set here.
		connectionSocket=socket;
		
		this.handShaking=new HandShaking(this) {
			//In this callback the KIP is sent back to the client
			public void handShake(String message){
				logger.debug("Handshaking recieved:"+message);
				// "KIP:VDHCP" yields "VDHCP", so a KIP is allocated from the client address. A
				// line without ':' throws, and run then closes the connection.
				String kIP=message.split(":")[1];
				// InetAddress.toString puts a slash before the literal address, so that form is
				// used as the client IP.
				String clientIP=connectionSocket.getInetAddress().toString();
				if(kIP.equals("VDHCP")) kIP=KRouter.getInstance().VDHCP(clientIP);
				
				// Every TCP client is recorded as new, with fixed language and platform values.
				connectionInformation=new ConnectionInformation(clientIP,kIP,true,"en-US","JVM","","tcp");
				logger.debug("Registering KRouterConnection");
				KRouter.getInstance().registerConnection(clientIP,kIP,tcpkRouterConnection);
				logger.debug("Connection resgistered");
				try{
					// The acknowledgement is one UTF-8 line, flushed at once.
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(connectionSocket.getOutputStream(), "UTF-8"));
					writer.println("KIP:"+kIP);
					writer.flush();
					logger.debug("Ack sent: 'KIP:"+kIP+"'");
				} catch (IOException e) {
					logger.error("Sendind ack msg", e);
				}
			}
		};
		
		try {
			// If the stream can't be obtained, receiver stays unset.
			receiver=new Receiver(this,connectionSocket.getInputStream());
		} catch (IOException e) {
			logger.error("KRouter - Creating TCPKrouterConnection", e);
		}
	}
	
	/**
	 * Returns the current thread's name, which the receive loop renames to each packet's "thread"
	 * field.
	 */
	public String getThreadId(){
		return Thread.currentThread().getName();
	}
	
	/**
	 * The router side never reconnects on its own.
	 */
	protected boolean reConnect() {
		return false;
	}

	private class Receiver extends AbstractReceiver{
		
		public Receiver(TCPConnection tcpkRouterConnection,
				InputStream stream) {
			super(tcpkRouterConnection, stream);
		}

		protected void closeConnection() {
			super.closeConnection();
			tcpAcceptor.remove(tcpkRouterConnection);
			// Only a connection that finished its handshake was registered with the router
			if(connectionInformation!=null) KRouter.getInstance().removeConnection(tcpkRouterConnection);
		}
		public void run(){
			try{
				// A null first line also throws inside handShake and takes the catch path.
				String firstMsg=reader.readLine();
				if(handShaking!=null) handShaking.handShake(firstMsg);
			}catch(Exception e){
				//A client gone before its "KIP:" line, or one that sends no such line, is dropped
				logger.error("Handshaking", e);
				closeConnection();
				return;
			}
			
			while(running){
				try {
					String data=reader.readLine();
					//While disabled, incoming packets are discarded
					if(!enabled && data!=null){
						continue;
					}
					if(data!=null){
						// Each line must be one JSON object with src, dst, CID, msg and thread
						// fields.
						JSONObject jsonPacket=new JSONObject(data);
						logger.debug("Packet received");
						Packet packet=new Packet(
								jsonPacket.getString("src"),
								jsonPacket.getString("dst"),
								jsonPacket.getString("CID"),
								jsonPacket.getString("msg")
							);
						Thread.currentThread().setName(jsonPacket.getString("thread"));
						if(connectionListener!=null) connectionListener.packetReceived(packet);
					}else{
						// A null line means the peer closed the stream.
						closeConnection();
						logger.debug("Socket closed");
						return;
					}
				} catch (JSONException e) {
					// A line that is not a valid packet closes the connection.
					logger.error("Receiver", e);
					closeConnection();
				} catch (IOException e) {
					closeConnection();
					logger.debug("Socket closed");
				}
			}
		}
	}
}
