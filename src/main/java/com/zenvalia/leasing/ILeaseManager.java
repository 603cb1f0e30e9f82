/*
 * Accepts leased resources for a manager to track; register is its only operation.
 */
package com.zenvalia.leasing;

public interface ILeaseManager {
	public void register(LeasedResource resource);
}
