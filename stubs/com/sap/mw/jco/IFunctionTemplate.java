/* Part of the stand-in for the SAP Java Connector: see JCO.java. */
package com.sap.mw.jco;

public interface IFunctionTemplate
{
	/**
	 * SAP's interface declares more members than this.
	 */
	JCO.Function getFunction();
}
