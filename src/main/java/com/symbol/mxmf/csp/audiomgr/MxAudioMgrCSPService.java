/*
 * Bound Android service that receives AudioMgr XML requests over Binder, checks them and applies
 * them through AudioMgrCharacteristic. Each call binds the ProductSpecificFeatures service and
 * waits for it. It then checks that the caller is the framework package and that the requested DSD
 * version is supported. Next it walks the request's first characteristic: its nested
 * characteristics, then its parameters, then its queries. Progress passes through the fields
 * result and resultStr, which processXMLRequest and its recursive calls all read and overwrite, so
 * one call must finish before the next starts. The answer is the request XML with errors marked or
 * queries answered, stamped with a version.
 */
package com.symbol.mxmf.csp.audiomgr;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import com.symbol.PSFLib.ProductSpecificFeatures;
import com.symbol.a.a.XmlDocument;
import com.symbol.a.a.XmlHelper;
import com.symbol.mxmf.IMxFrameworkService;

import java.util.Map;

public class MxAudioMgrCSPService extends Service
{
  private static final String TAG = MxAudioMgrCSPService.class.getSimpleName();
  private static final String MX_FRAMEWORK_PKG = "com.symbol.mxmf";
  static final String DSD_VERSION = "7.2";
  private static final boolean DEBUG = false;
  private AudioMgrCharacteristic mAudioMgrCharacteristic;
  private ProductSpecificFeatures mProductFeatures = null;
  private String resultStr = "";
  private int result = 0;
  
  private final IMxFrameworkService.Stub mAudioCSPBinder = new IMxFrameworkService.Stub()
  {
    public String processXML(String argXMLRequest)
    {
      // With no map, both transactions take the same path.
      return processXmlRequest(argXMLRequest, null);
    }
    
    // Calls on different binder threads take turns, as they share the service's fields.
    public synchronized String processXmlRequest(String argXMLRequest, Map paramMap)
    {
      String response = null;
      
      // The PSF service is bound again for each request and released at the end, not held between
      // calls.
      MxAudioMgrCSPService.this.bindServices();
      MxAudioMgrCSPService.this.waitForServiceToBeReady();
      
      XmlDocument xmlRequest = new XmlDocument(argXMLRequest);
      if (!validateCaller())
      {
        response = XmlHelper.markCharacteristicError(xmlRequest, AudioMgrCharacteristic.NAME, "Caller is Unauthorized").toString();
      }
      else if (!validateDsd(xmlRequest))
      {
        response = XmlHelper.markCharacteristicError(xmlRequest, AudioMgrCharacteristic.NAME, "The DSD version is higher than current supported DSD " + DSD_VERSION).toString();
      }
      else
      {
        // A new characteristic for each request starts every request with a fresh lastError.
        mAudioMgrCharacteristic = new AudioMgrCharacteristic(MxAudioMgrCSPService.this, mProductFeatures);
        
        // Reset so that a failure left by the previous request does not stop nested processing of
        // this one.
        MxAudioMgrCSPService.this.result = Characteristic.SUCCESS;
        
        String[] characteristicNames = XmlHelper.getCharacteristicTypes(xmlRequest);
        // Only the first top-level characteristic is processed.
        response = processXMLRequest(characteristicNames[0], xmlRequest, argXMLRequest);
        XmlDocument xmlResult = new XmlDocument(response);
        // The response is parsed again so the DSD version can be stamped on the AudioMgr
        // characteristic.
        response = XmlHelper.setVersion(xmlResult, AudioMgrCharacteristic.NAME, DSD_VERSION).toString();
      }
      // Reached after each of the three branches, so the bind from the start of the call is undone
      // when no exception escapes.
      unbindServices();
      return response;
    }
  };
  
  private void bindServices()
  {
    try
    {
      // Built once and then reused. A NoClassDefFoundError when the library is absent leaves
      // mProductFeatures null, and the wait and unbind steps then skip it.
      if (mProductFeatures == null) {
        mProductFeatures = new ProductSpecificFeatures(this);
      }
      mProductFeatures.bindPSFService();
    }
    catch (NoClassDefFoundError e) {}
  }
  
  /**
   * Handles one characteristic in this order: nested characteristics, then parameters, then
   * queries, and returns the resulting XML string. It calls itself for each nested characteristic
   * and leaves its status in the result field, which the caller checks after each call.
   */
  private String processXMLRequest(String characteristicName, XmlDocument xmlRequest, String argXMLRequest)
  {
    String response = null;
    Characteristic characteristic = null;
    boolean isAudioMgr = false;
    resultStr = argXMLRequest;
    
    // Only the AudioMgr name matches. Any other name ends here with result set to EXCEPTION and an
    // "unsupported" mark, which the parent call then merges back.
    if (characteristicName.trim().equalsIgnoreCase(mAudioMgrCharacteristic.name)) {
      characteristic = mAudioMgrCharacteristic;
    }
    if (null == characteristic)
    {
      result = Characteristic.EXCEPTION;
      
      XmlDocument errorRequest = XmlHelper.markCharacteristicError(xmlRequest, characteristicName, "unsupported");
      resultStr = XmlHelper.markParmError(errorRequest, AudioMgrCharacteristic.NAME, characteristicName, characteristicName, "unsupported");
      
      response = resultStr;
      
      return response;
    }
    isAudioMgr = characteristic == mAudioMgrCharacteristic;
    
    if (isAudioMgr)
    {
      String name = characteristic.name;
      String[] subNames = XmlHelper.getNestedCharacteristicTypes(xmlRequest, name);
      if ((subNames != null) && (subNames.length > 0))
      {
        String[] subRequests = XmlHelper.getNestedCharacteristics(xmlRequest, name);
        for (int i = 0; i < subNames.length; i++)
        {
          resultStr = processXMLRequest(subNames[i], new XmlDocument(subRequests[i]), subRequests[i]);
          // The first failing nested characteristic stops the walk. Its marked XML replaces that
          // nested part of this request, and nothing else in this characteristic runs.
          if ((Characteristic.EXCEPTION == result) || (Characteristic.ERROR == result))
          {
            String merged = XmlHelper.replaceNestedCharacteristic(xmlRequest, subNames[i], new XmlDocument(resultStr)).toString();
            resultStr = merged;
            response = merged;
            return resultStr;
          }
        }
      }
    }
    String paramName = null;
    
    String[] paramNames = XmlHelper.getParmNames(xmlRequest, characteristic.name);
    if (paramNames != null)
    {
      int count = paramNames.length;
      for (int m = 0; m < count; m++)
      {
        paramName = paramNames[m];
        try
        {
          result = characteristic.handleParameter(paramName.trim(), XmlHelper.getParmValue(xmlRequest, characteristic.name, paramName).trim(), xmlRequest);
          if (Characteristic.SUCCESS == result) {
            // On success the response remains the whole request in its current state.
            resultStr = xmlRequest.toString();
          } else if (Characteristic.EXCEPTION == result)
          {
            if (isAudioMgr) {
              // An EXCEPTION does not stop the loop. The marked XML becomes the working request,
              // so later parameters and the final answer keep the mark.
              resultStr = characteristic.getLastError();
            } else {
              resultStr += characteristic.getLastError();
            }
            xmlRequest = new XmlDocument(resultStr);
          }
          else if (Characteristic.ERROR == result)
          {
            // ERROR stops processing at once and returns the marked XML, skipping the remaining
            // parameters and all queries.
            resultStr = characteristic.getLastError();
            
            response = resultStr;
            
            return response;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          if (isAudioMgr)
          {
            // An exception from a handler becomes an "exception" mark that carries its message.
            XmlDocument newRequest = XmlHelper.markCharacteristicError(xmlRequest, characteristic.name, "exception");
            
            resultStr = XmlHelper.markParmError(newRequest, characteristic.name, paramName, XmlHelper.getParmValue(newRequest, characteristic.name, paramName), e.getMessage());
            
            response = resultStr;
            return response;
          }
          xmlRequest = XmlHelper.markCharacteristicError(xmlRequest, characteristic.name, "unknown");
          
          resultStr = XmlHelper.markParmError(xmlRequest, characteristic.name, paramName, paramName, "unknown");
        }
      }
    }
    String[] queryNames = XmlHelper.getParmQueryNames(xmlRequest, characteristic.name);
    if ((queryNames != null) && (queryNames.length > 0))
    {
      String[] queryResults = new String[queryNames.length];
      for (int k = 0; k < queryNames.length; k++) {
        try
        {
          // handleQuery rethrows NameNotFoundException without declaring it; this keeps the catch below legal
          if (false) {
            throw (PackageManager.NameNotFoundException) null;
          }
          // Each query's answer is read from lastError. An ERROR returns the marked XML and drops
          // the answers gathered so far.
          result = characteristic.handleQuery(queryNames[k].trim(), xmlRequest);
          if (Characteristic.ERROR == result)
          {
            resultStr = characteristic.getLastError();
            
            response = resultStr;
            
            return response;
          }
          queryResults[k] = characteristic.getLastError();
        }
        catch (PackageManager.NameNotFoundException e)
        {
          e.printStackTrace();
          
          xmlRequest = XmlHelper.markCharacteristicError(xmlRequest, characteristic.name, "unknown");
          
          resultStr = XmlHelper.markParmError(xmlRequest, characteristic.name, queryNames[k], queryNames[k], "unknown");
        }
      }
      // Answers are written into the request in the same order as queryNames.
      resultStr = XmlHelper.answerQueries(xmlRequest, queryNames, queryResults);
    }
    response = resultStr;
    return response;
  }
  
  private void unbindServices()
  {
    if (mProductFeatures != null) {
      mProductFeatures.unbindPSFService();
    }
  }
  
  private boolean validateCaller()
  {
    // This is the UID of the process on the other end of the current Binder call, so only requests
    // sent by the framework package pass.
    int callingUid = Binder.getCallingUid();
    String packageName = getPackageManager().getNameForUid(callingUid);
    return packageName.equalsIgnoreCase(MX_FRAMEWORK_PKG);
  }
  
  private boolean validateDsd(XmlDocument xmlRequest)
  {
    String dsdVersion = XmlHelper.getVersion(xmlRequest, AudioMgrCharacteristic.NAME);
    // No DSD version is accepted. Otherwise versions compare part by part as numbers, so "7.10"
    // and "7.2.1" fail, while "7.1.5" passes.
    if (null == dsdVersion) {
      return true;
    }
    String[] parts = dsdVersion.trim().split("\\.");
    String[] supported = DSD_VERSION.split("\\.");
    for (int i = 0; i < parts.length; i++)
    {
      int diff = Integer.parseInt(parts[i]) - (i < supported.length ? Integer.parseInt(supported[i]) : 0);
      if (diff != 0) {
        return diff < 0;
      }
    }
    return true;
  }
  
  public IBinder onBind(Intent intent)
  {
    return mAudioCSPBinder;
  }
  
  public void onCreate()
  {
    super.onCreate();
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }
  
  /**
   * Polls isConnected every 30 ms. i starts at 100 and the loop breaks when it reaches 0, so there
   * are at most 99 sleeps, about 2.97 s. It then returns without a signal, and processing
   * continues whether or not the service connected.
   */
  public void waitForServiceToBeReady()
  {
    int i = 100;
    while ((mProductFeatures != null) && (!mProductFeatures.isConnected()))
    {
      i--;
      if (i == 0) {
        break;
      }
      try
      {
        Thread.sleep(30L);
      }
      catch (InterruptedException e) {}
    }
  }
}
