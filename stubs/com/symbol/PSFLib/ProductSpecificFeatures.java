/*
 * Keeps a speaker flag in memory, false until set; binding only flips a connected flag.
 */
package com.symbol.PSFLib;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the device's product-feature library, which on a device talks to the platform's
 * feature service. There is no device here: binding connects this object, and the built-in speaker
 * parameter is kept in it, false until set.
 */
public class ProductSpecificFeatures
{
  private boolean connected = false;
  private boolean builtInSpeakerParameter = false;
  
  public ProductSpecificFeatures(Context context) {}
  
  public void bindPSFService()
  {
    connected = true;
  }
  
  public void unbindPSFService()
  {
    connected = false;
  }
  
  public boolean isConnected()
  {
    return connected;
  }
  
  public void setAudioPlaybackBuiltInSpeakerParameter(boolean value)
  {
    builtInSpeakerParameter = value;
  }
  
  public boolean getAudioPlaybackBuiltInSpeakerParameter()
    throws IOException
  {
    return builtInSpeakerParameter;
  }
}
