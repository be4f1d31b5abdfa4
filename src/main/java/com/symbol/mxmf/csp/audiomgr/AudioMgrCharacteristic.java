/*
 * Applies and reads one audio setting, the built-in speaker audio replication action, for the
 * service. handleParameter parses the value as an integer and passes it to the
 * ProductSpecificFeatures object. handleQuery reads the setting back into lastError, where the
 * caller picks it up with getLastError. Both methods reset lastError first and, on failure,
 * replace it with the request XML marked with an error. Each uses reflection to check that the
 * library method exists before calling it.
 */
package com.symbol.mxmf.csp.audiomgr;

import android.content.Context;
import android.content.pm.PackageManager;

import com.symbol.PSFLib.ProductSpecificFeatures;
import com.symbol.a.a.XmlDocument;

import java.io.IOException;

public class AudioMgrCharacteristic
		extends Characteristic
{
	private static final String TAG = AudioMgrCharacteristic.class.getSimpleName();
	static final String NAME = "AudioMgr";
	private Context context;
	private ProductSpecificFeatures mProductFeatures = null;

	AudioMgrCharacteristic(Context context, ProductSpecificFeatures productFeatures)
	{
		super(NAME);
		this.context = context;
		this.mProductFeatures = productFeatures;
	}

	/**
	 * Returns SUCCESS, EXCEPTION for a bad or failed action, and ERROR for an unsupported
	 * parameter or a null or empty value.
	 */
	public int handleParameter(String param, String value, XmlDocument request)
	{
		// lastError also carries query answers and marked XML, so it is reset before each call.
		this.lastError = "ERR_SUCCESS";
		if ((value != null) && (!value.isEmpty()))
		{
			boolean isSuccess = false;
			int action = 0;
			try
			{
				// A parse failure is only noted here; it matters only for AudioReplicationAction,
				// because Version accepts any non-empty value.
				action = Integer.parseInt(value);
				isSuccess = true;
			}
			catch (NumberFormatException e)
			{
				isSuccess = false;
			}
			if (param.equalsIgnoreCase("Version")) {}
			else if (param.equalsIgnoreCase("AudioReplicationAction"))
			{
				// Accepted values are 0, 1 and 2.
				if ((!isSuccess) || (action < 0) || (action > 2))
				{
					setErrorMsg(param, value, request, "invalid", "Invalid audio replication action value.");
					return EXCEPTION;
				}
				try
				{
					// Action 0 changes nothing, 1 passes true and 2 passes false, so the value "2"
					// calls setAudioPlaybackBuiltInSpeakerParameter(false).
					if (action != 0)
					{
						// Older PSF libraries lack this method
						this.mProductFeatures.getClass().getMethod("setAudioPlaybackBuiltInSpeakerParameter", boolean.class);
						this.mProductFeatures.setAudioPlaybackBuiltInSpeakerParameter(action == 1);
					}
				}
				catch (NoSuchMethodException e)
				{
					setErrorMsg(param, value, request, "unsupported", "Audio replication is not available on this device.");
					return ERROR;
				}
				catch (Exception e)
				{
					setErrorMsg(param, value, request, "invalid", "Audio replication action failed: " + e.getMessage());
					return EXCEPTION;
				}
			}
			else
			{
				setErrorMsg(param, value, request, "unsupported", "Param type is not supported");
				return ERROR;
			}
		}
		else
		{
			setErrorMsg(param, value, request, "invalid", "Param value is null");
			return ERROR;
		}
		return SUCCESS;
	}

	public int handleQuery(String param, XmlDocument request)
	{
		this.lastError = "ERR_SUCCESS";
		if (param.equalsIgnoreCase("Version"))
		{
			try
			{
				// The answer for Version is this package's versionName, left in lastError for
				// getLastError.
				this.lastError = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// The undeclared rethrow reaches the NameNotFoundException catch in the service's
				// query loop.
				throw sneakyThrow(e);
			}
		}
		else if (param.equalsIgnoreCase("AudioReplicationAction"))
		{
			try
			{
				this.mProductFeatures.getClass().getMethod("getAudioPlaybackBuiltInSpeakerParameter");
				// Maps true to "1" and false to "2", the same numbers handleParameter accepts, so
				// a queried value can be sent back as a parameter.
				this.lastError = (this.mProductFeatures.getAudioPlaybackBuiltInSpeakerParameter() ? "1" : "2");
			}
			catch (NoSuchMethodException e)
			{
				// A library without the getter answers "0", the action that changes nothing.
				this.lastError = "0";
			}
			catch (IOException e)
			{
				// The parameter name is also passed as the value, because a query has no value.
				setErrorMsg(param, param, request, "exception", "Error reading audio replication setting.");
				return ERROR;
			}
		}
		else
		{
			setErrorMsg(param, param, request, "unsupported", "Param query is not supported");
			return ERROR;
		}
		return SUCCESS;
	}

	// Passes a checked exception on to the caller without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
