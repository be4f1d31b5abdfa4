/*
 * Plays the framework app in Robolectric. connect builds the service and hands back its binder as
 * an interface that must go through the proxy. It also tags calls with a uid whose package name is
 * the given caller. run sends a request file through that connection and prints the answer.
 */
package com.symbol.mxmf.csp.audiomgr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;

import com.symbol.mxmf.IMxFrameworkService;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The framework app com.symbol.mxmf's part, played in Robolectric: it binds the service from
 * another process and sends it a request file.
 *
 *   mvn -q test -Dtest=MxFrameworkHost -Drequest=FILE [-Dcaller=PACKAGE]
 */
@RunWith(RobolectricTestRunner.class)
public class MxFrameworkHost
{
  static final String FRAMEWORK_PKG = "com.symbol.mxmf";
  /**
   * Only used to pair this uid with the caller's package name in connect.
   */
  private static final int CALLER_UID = 10123;
  
  /**
   * Creates and binds the service, and answers its binder as a caller in another process sees it:
   * with no local interface, so every call goes through the Proxy and parcels. Calls come from a
   * uid named for the caller's package.
   */
  static IMxFrameworkService connect(String caller)
  {
    IBinder binder = Robolectric.buildService(MxAudioMgrCSPService.class).create().get().onBind(new Intent());
    // This sets what Binder.getCallingUid reports inside the service during the calls that follow.
    ShadowBinder.setCallingUid(CALLER_UID);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(CALLER_UID, caller);
    // Every method except queryLocalInterface is forwarded to the real binder. Returning null
    // there hides the service object, so transact and parcelling are used.
    IBinder remote = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] { IBinder.class },
        (proxy, method, args) -> method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args));
    // With no local interface, asInterface returns a Stub proxy instead of the service itself.
    return IMxFrameworkService.Stub.asInterface(remote);
  }
  
  @Test
  public void run() throws Exception
  {
    // The request property is required; without it Paths.get gets null and throws.
    String request = new String(Files.readAllBytes(Paths.get(System.getProperty("request"))), StandardCharsets.UTF_8);
    System.out.println(connect(System.getProperty("caller", FRAMEWORK_PKG)).processXML(request));
  }
}
