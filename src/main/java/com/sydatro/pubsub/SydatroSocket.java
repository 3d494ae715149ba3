/*
 * Exchanges length-prefixed messages over a java.net.Socket, where each message is a 4-byte
 * big-endian length followed by that many payload bytes. connect records the server address, opens
 * the socket and creates m_input, which receiveData reads from, so it must succeed before any
 * receive. sendOnly frames a command and writes it through sendData; receiveOnly reads the 4-byte
 * header, decodes it with sizeOfResponseMessage, then reads the body in chunks. Failures are
 * turned into false return values and are logged only when debug is set.
 */
package com.sydatro.pubsub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Logger;

/**
 * Class uses TCP connection. This class is never exposed to client.
 */

/*
 * 
 * This Socket class is using J2SE SDK's socket implementation instead of third party.
 */
class SydatroSocket {
	
	private boolean debug = false;
	private Socket m_socket = null;
	private InetSocketAddress m_serverAddr = null;
	private InputStream m_input = null;
	private Writer m_output = null;

	private Logger m_lgr = null;	

	/**
	 * If the InetSocketAddress constructor throws (for example on a port outside 0..65535), the
	 * exception is swallowed and m_serverAddr keeps its previous value.
	 */
	private void setServerAddress (String hostAddress, int port ) {
		try {
		m_serverAddr = new InetSocketAddress(hostAddress, port);
		} 
		catch(Exception e) {
			if(debug) {
			  m_lgr.warning("Exception: "+e.getMessage());
			  e.printStackTrace();
			}
			
		}
	}
	
	//This function determines the size of response message from server.
	protected long sizeOfResponseMessage (byte[] response)
	{
		 
		//first 4 bytes 
		long size=0;
		int multiplier = 1;
				
		// A header shorter than 4 bytes yields 0. Index 3 is read first with multiplier 1, so
		// index 0 is the most significant byte. Adding 256 turns a negative Java byte into its
		// unsigned value. Example: {0,0,1,2} gives 2 + 1*256 = 258.
		if(response.length >= 4){
			for(int i = 3; i >= 0; i--) {
				if(response[i] >= 0)
					size = size + (response[i] * multiplier);
				else	
					size = size + ((response[i]+256) * multiplier);
				multiplier = multiplier * 256;
			}
		}
		
		return size;
	}

	public SydatroSocket () {
		//Create a SDK-Java socket using default constructor
		m_socket = new Socket();
		//enable logging
		m_lgr = Logger.getLogger("SydatroSocket");
	}
	
	public boolean isClosed () {
		return m_socket.isClosed();
	}
	
	public boolean isConnected () {
		return m_socket.isConnected();
	}
	
	public void setKeepAlive (boolean keepAlive) {
		if(m_socket != null) {
			try {
				m_socket.setKeepAlive(keepAlive);
			} catch(SocketException e) {
				if (debug) {
					m_lgr.warning("Exception thrown in setKeepAlive"+e.getMessage());
				}
			}
		}
	}
	
	public void setTimeout(int milliseconds) {
		if(m_socket != null) {
			try {
				m_socket.setSoTimeout(milliseconds);
			} catch (SocketException e) {
				if (debug) {
					m_lgr.warning("Exception thrown in setTimeout"+e.getMessage());
				}
			}
		}
	}
	public boolean connect( String hostname, int port ) {
		
		try {
			if(m_serverAddr != null ) {
				if (m_socket.isConnected()) {
					if (m_serverAddr.equals(new InetSocketAddress(hostname, port))) {
						if (debug) {
							m_lgr.info("Requested to connect to already connected server");
						}
						return true;
					} else {
						if (debug) {
							m_lgr.info("Already connected, but need to connect to a different server, hence closing the old connection");
							m_lgr.info("Old Connection Details: Hostname = "+m_serverAddr.getHostName() + ", port = "+ m_serverAddr.getPort());
						}
						m_socket.close();
						m_socket = null;
						setServerAddress(hostname, port);
					}
				}
				else {
					setServerAddress(hostname, port);
				}
			}
			else {
				setServerAddress(hostname, port);
			}
			
			if (m_socket == null) {
				m_socket = new Socket();
			}
			
			//Let the socket connect
			m_socket.connect(m_serverAddr);
			// get the output stream so that it is ready for sending data on the socket.
			m_output = new OutputStreamWriter(m_socket.getOutputStream());
			//get the input stream so that it is ready for receiving data on the socket.
			m_input = new BufferedInputStream(m_socket.getInputStream());
			//Log message for information purpose.
			if(debug) {
				if(m_socket.isConnected())
					m_lgr.info("Connected");
			}
			return true;			
		}
		catch(Exception e) {
			if(debug) {
				m_lgr.warning("Exception with connecting: "+e.getMessage());	
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Nothing is read if the send fails. The reply is appended to response, which is not cleared
	 * first.
	 */
	public boolean sendReceive (String command, StringBuffer response) {
			
		//Send and receive data over the socket.
		if(!sendOnly(command))
			return false;
		
		return receiveOnly(response);

	}
	
	public boolean sendOnly (String command) {
		
		if(!m_socket.isConnected())
		{
			return false;
		}
		byte message[] = null;
		//string to byte array
		byte bytes[] = command.getBytes();
		int cmdLen = bytes.length;
		
		//Construct the message to be sent over the socket.
		message = new byte[4+cmdLen];
		// Writes cmdLen big-endian into indexes 0..3, matching sizeOfResponseMessage. Example:
		// cmdLen 258 gives message[3]=2, message[2]=1 and zeros before them.
		for(int i=3,shifted= cmdLen;i >= 0 ;i--)
		{
			message[i] = (byte)(shifted%256);
			shifted = shifted >> 8;		 		
		}
		
		// message to be sent over the socket.
		for(int i = 0; i < cmdLen; i++) {
			message[i+4] = bytes[i];
		}
		
		if(debug) {
			System.out.println("Sending data: "+command);
		}
		if(!sendData(message))
		{
			return false;
		}
		return true;
	}
	
	public boolean receiveOnly (StringBuffer response) {
		
		if(!m_socket.isConnected())
		{
			return false;
		}
		byte[] lengthBytes = new byte[4];
		
		if(!receiveData(lengthBytes, 4))
		{
			return false;
		}
		
		long responseSize = sizeOfResponseMessage(lengthBytes);
		if (responseSize < 0 || responseSize > Integer.MAX_VALUE)
		{
			if (debug) {
				m_lgr.warning("Invalid response length received: "+responseSize);
			}
			return false;
		}
		int msgLen = (int)responseSize;

		// Read the message in chunks so memory grows only with the data actually received.
		int chunkLen = Math.min(msgLen, 8192);
		// The buffer holds at most 8192 bytes. Example: msgLen 20000 is read as 8192, 8192 and
		// then 3616 bytes. For msgLen 0 the loop is skipped and an empty string is appended.
		ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkLen);
		byte[] chunk = new byte[chunkLen];
		int remaining = msgLen;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			if(!receiveData(chunk, n))
			{
				return false;	
			}
			collected.write(chunk, 0, n);
			remaining -= n;
		}
		byte[] recvmsg = collected.toByteArray();
		if (debug) {
			m_lgr.info("Received: "+new String(recvmsg));
		}
		// The bytes are decoded with the default charset. Only the first NUL found anywhere in
		// response is deleted, and that search includes text the caller placed there before.
		response.append(new String(recvmsg));
		int loc = response.indexOf("\0");
		if (loc != -1) { // Found the null character
			response.deleteCharAt(loc);
		}	

		return true;
	}
	
	protected boolean sendData(byte[] sendbuffer)
	{
		if(!m_socket.isConnected())
		{
			return false;
		}
		
		try {
			
			OutputStream outStream = m_socket.getOutputStream();
			outStream.write(sendbuffer);			
			return true;
		}
		catch(Exception e) {
			if (debug) {
				m_lgr.warning("Exception in SendData: "+e.getMessage());
				e.printStackTrace();
			}
			return false;
		}
		
	}

	protected boolean receiveData(byte[] result, int noOfBytes) {
		
		int totalread = 0;
		try {
			int readsize = noOfBytes;
			// A read may return fewer bytes than requested, so the loop asks again for the rest at
			// offset totalread. A return of -1 means the peer closed the stream before the full
			// count arrived. A timeout set through setTimeout surfaces as an exception, and the
			// method returns false.
			while (totalread < noOfBytes) {
				
				int someread = 0;
				someread = m_input.read(result, totalread, readsize);
				if (someread == -1) {
					if(debug) {
					  m_lgr.warning("Less than expected amount of data received: "+ totalread);
					}
					return false;
				}
				
				totalread += someread;
				readsize -= someread;
			}
			
			return true;
		}
		catch(Exception e) {
			if (debug) {
				m_lgr.warning("ReceiveData: Exception: "+e.getMessage());
				e.printStackTrace();
			}
			return false;
		}
	}
	
	public void close() {
		try {
		  if(m_socket != null) {
			  // m_socket is set to null whether or not it was connected, so a later connect builds
			  // a new Socket.
			  if(m_socket.isConnected())
				  m_socket.close();	
			  m_socket = null;
		  }
		}
		catch(Exception e)
		{
			if(debug)
			{
				m_lgr.warning("Exception: "+e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public void setDebug(boolean state) {
		debug = state;
	}	
}
