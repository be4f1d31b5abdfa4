/*
 * Base for settings handlers. It holds the handler's name, the three result codes and lastError,
 * which contains either a query answer or the request XML marked with an error. Its default
 * handlers report SUCCESS and change nothing.
 */
package com.symbol.mxmf.csp.audiomgr;

import com.symbol.a.a.XmlDocument;
import com.symbol.a.a.XmlHelper;

class Characteristic
{
	String lastError = "ERR_SUCCESS";

	static final int SUCCESS = 0;
	static final int ERROR = -1;
	static final int EXCEPTION = 1;

	public final String name;

	Characteristic(String name)
	{
		this.name = name;
	}

	/**
	 * Marks the characteristic and then the parameter in the request XML; the marked result
	 * becomes lastError.
	 */
	void setErrorMsg(String param, String value, XmlDocument request, String errorType, String message)
	{
		this.lastError = XmlHelper.markParmError(XmlHelper.markCharacteristicError(request, this.name, errorType), this.name, param, value, message);
	}

	String getLastError()
	{
		return this.lastError;
	}

	public int handleQuery(String param, XmlDocument request)
	{
		return SUCCESS;
	}

	public int handleParameter(String param, String value, XmlDocument request)
	{
		return SUCCESS;
	}
}
