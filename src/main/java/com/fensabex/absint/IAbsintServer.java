package com.fensabex.absint;

public interface IAbsintServer {

	/**
	 * The return value depends on the implementation. WebSocketRouter returns the bound port or
	 * -1, and ZmqRouter returns 0 or -1.
	 */
	public int bind(String endpoint);

	/**
	 * 
	 * @param msgData
	 *            the data to send
	 * @param id
	 *            the clientID
	 * @return 0 on success
	 */
	public int send(byte[] msgData, byte[] id);

	/**
	 * Sends to every client. Some implementations throw instead.
	 */
	public void sendToAll(byte[]msgData);
	
	/**
	 * blocking receive
	 * 
	 * @return the {@link AbsintClient} if msg was received
	 */
	public AbsintClient recv();

	/**
	 * non blocking receive with timeout
	 * 
	 * 
	 * @return the {@link AbsintClient} if msg was received
	 */
	public AbsintClient recvAsync(int timeout);

	public void close();


	

}
