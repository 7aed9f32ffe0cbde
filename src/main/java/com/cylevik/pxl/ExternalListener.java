/*
 * Callback that receives the token found in a file name, or null.
 */
package com.cylevik.pxl;

public interface ExternalListener {
	public void onTokenFound(String token);
}
