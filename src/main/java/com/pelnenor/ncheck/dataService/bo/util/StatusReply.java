/*
 * Bundles a status reply's statistics and updated entity data as six optional lists: in and out
 * chart pairs, user status counts, device and peripheral connection counts, and updated entities.
 * Each list arrives wrapped in its own element named after the field, and any list absent from the
 * XML stays null.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class StatusReply {

	/**
	 * Inline false means a wrapper element surrounds the entries, and with no type given the entry
	 * class comes from the generic parameter.
	 */
	@ElementList(inline = false, required = false)
	private List<ChartDataPair> InStats;

	@ElementList(inline = false, required = false)
	private List<ChartDataPair> OutStats;

	@ElementList(inline = false, required = false)
	private List<UserStatusFlagCountpair> UserStats;

	/**
	 * Device and peripheral statistics share ConnectionTypeCountpair and are told apart only by
	 * their wrapper element.
	 */
	@ElementList(inline = false, required = false)
	private List<ConnectionTypeCountpair> DeviceStats;

	@ElementList(inline = false, required = false)
	private List<ConnectionTypeCountpair> PeripheralStats;

	@ElementList(inline = false, required = false)
	private List<UpdatedEntityData> UpdatedData;

	public List<ConnectionTypeCountpair> getDeviceStats() {
		return DeviceStats;
	}

	public List<ChartDataPair> getInStats() {
		return InStats;
	}

	public List<ChartDataPair> getOutStats() {
		return OutStats;
	}

	public List<ConnectionTypeCountpair> getPeripheralStats() {
		return PeripheralStats;
	}

	public final List<UpdatedEntityData> getUpdatedData() {
		return UpdatedData;
	}

	public List<UserStatusFlagCountpair> getUserStats() {
		return UserStats;
	}

	public void setDeviceStats(List<ConnectionTypeCountpair> deviceStats) {
		DeviceStats = deviceStats;
	}

	public void setInStats(List<ChartDataPair> inStats) {
		InStats = inStats;
	}

	public void setOutStats(List<ChartDataPair> outStats) {
		OutStats = outStats;
	}

	public void setPeripheralStats(
			List<ConnectionTypeCountpair> peripheralStats) {
		PeripheralStats = peripheralStats;
	}

	public final void setUpdatedData(List<UpdatedEntityData> updatedData) {
		UpdatedData = updatedData;
	}

	public void setUserStats(List<UserStatusFlagCountpair> userStats) {
		UserStats = userStats;
	}

	public String toString() {
		// Only UpdatedData is reported; the statistics lists are ignored.
		if (this.UpdatedData != null) {
			return "Number of UpdatedData: " + this.UpdatedData.size();
		}
		return "No updated Data";
	}
}
