package com.selvirio.stratusphere.data.inspection.reader;

import java.util.EventObject;
import java.util.Map;

/**
 * One inspection report that has been read, as the map of its JSON message.
 */
public class InspectionReportReadEvent extends EventObject {

	private final Map<String, ?> inspectionDataMap;

	public InspectionReportReadEvent(Object source, Map<String, ?> inspectionDataMap) {
		super(source);
		// The map is kept as given, so every subscriber to the same event sees the same map.
		this.inspectionDataMap = inspectionDataMap;
	}

	public Map<String, ?> getInspectionDataMap() {
		return inspectionDataMap;
	}
}
