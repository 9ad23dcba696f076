/*
 * Wraps a single backHost string, and equality and hash come from that string alone.
 */
package com.elrivia.customservice.datamodel.jsonmodel;

public class PublicHost {

	private String backHost;
	
	public String getBackHost() {
		return backHost;
	}

	public void setBackHost(String backHost) {
		this.backHost = backHost;
	}

	@Override
    public int hashCode() {
		return backHost != null ? backHost.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
    	if (this == o) {
            return true;
        }
    	if (o instanceof PublicHost == false) {
            return false;
        }
    	PublicHost other = (PublicHost) o;
		// Distinct instances are equal only when the other's host is non-null and equals this
		// one's. "a" and "a" match, but two separate objects that both hold null do not, even
		// though both hash to 0.
		if (other.getBackHost() != null && other.getBackHost().equals(getBackHost())) {
			return true;
		}
        return false;
    }
	
}
