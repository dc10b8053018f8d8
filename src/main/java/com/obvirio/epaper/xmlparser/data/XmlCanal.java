/*
 * Canal element carrying identifiers and fee figures. The parser fills fee_factor and fee_price
 * with Float.parseFloat and leaves 0 for missing or blank attributes, so a stored 0 cannot be told
 * apart from an absent value.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlCanal extends XmlObject {
	private String id;
	private String serviceId;
	private String canal_serviceId;
	private float fee_factor;
	private float fee_price;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getCanal_serviceId() {
		return canal_serviceId;
	}

	public void setCanal_serviceId(String canal_serviceId) {
		this.canal_serviceId = canal_serviceId;
	}

	public float getFee_factor() {
		return fee_factor;
	}

	public void setFee_factor(float fee_factor) {
		this.fee_factor = fee_factor;
	}

	public float getFee_price() {
		return fee_price;
	}

	public void setFee_price(float fee_price) {
		this.fee_price = fee_price;
	}
}
