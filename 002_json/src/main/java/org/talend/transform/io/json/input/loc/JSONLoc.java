/*
 * Lets parsed JSON values carry a start and an end source position.
 */
package org.talend.transform.io.json.input.loc;

public interface JSONLoc {
	long[][] getLoc();
	void setLoc(long[][] loc);
}
