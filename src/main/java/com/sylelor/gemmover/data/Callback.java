/*
 * Single no-argument action that callers pass around to run later.
 */
package com.sylelor.gemmover.data;

public interface Callback
{
	public void run();
}
