/*
 * Operations a peer handle offers: sending, and reading or comparing identity.
 */
package com.fensabex.absint;

public interface IAbsintClient {

	public void send(byte[] msg);

	public String getIdAsString();
	
	public boolean compareID(AbsintClient _client);

}
