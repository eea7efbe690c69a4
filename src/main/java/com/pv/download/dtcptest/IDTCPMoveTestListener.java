/*
 * Callback contract reporting which DTCP move step finished and its result code.
 */
package com.pv.download.dtcptest;

public interface IDTCPMoveTestListener {

	public enum DTCPMoveTestType {
		DTCPMoveInit,
		DTCPMoveStart,
		DTCPMoveCancel,
		DTCPMoveFinish
	}
	
	public void onMoveTestResult(DTCPMoveTestType type, int resultCode);
}
