/*
 * Exercises MxAudioMgrCSPService only through the IMxFrameworkService interface that
 * MxFrameworkHost.connect returns, sending provisioning XML and parsing the answer with a separate
 * DOM parser. Each test builds requests with audioMgr and checks answer elements with find. query
 * sets parms and reads back AudioReplicationAction in a single request. The tests cover setting
 * values, error marking, whether processing continues or stops, caller checks, DSD version limits
 * and concurrent binder calls.
 */
package com.symbol.mxmf.csp.audiomgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Service;

import com.symbol.mxmf.IMxFrameworkService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Tests of the service, each through its binder as the framework calls it from another process.
 */
@RunWith(RobolectricTestRunner.class)
public class MxAudioMgrCSPServiceTest
{
  /**
   * version is raw attribute text with a leading space, so " version=\"7.3\"" gives
   * <characteristic type="AudioMgr" version="7.3">; "" gives no attribute.
   */
  private static String audioMgr(String version, String content)
  {
    return "<wap-provisioningdoc><characteristic type=\"AudioMgr\"" + version + ">" + content
        + "</characteristic></wap-provisioningdoc>";
  }
  
  /** The last element of the answer with this tag whose name or type is key; null where none. */
  private static Element find(String answer, String tag, String key) throws Exception
  {
    // The search runs from the end so the last match wins. When a request both sets and queries a
    // parm, the answer's final parm of that name is the one answering the query, not the echoed
    // setting.
    NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(answer))).getElementsByTagName(tag);
    for (int i = elements.getLength() - 1; i >= 0; i--)
    {
      Element element = (Element) elements.item(i);
      if (key.equals(element.getAttribute("name")) || key.equals(element.getAttribute("type"))) {
        return element;
      }
    }
    return null;
  }
  
  private static String query(IMxFrameworkService service, String parms) throws Exception
  {
    String answer = service.processXML(audioMgr("", parms + "<parm-query name=\"AudioReplicationAction\"/>"));
    // Passing the answer as the message shows the whole answer if an error was marked.
    assertNull(answer, find(answer, "characteristic-error", "AudioMgr"));
    // If the query was not answered, find returns null and this line throws NullPointerException
    // instead of failing an assertion.
    return find(answer, "parm", "AudioReplicationAction").getAttribute("value");
  }
  
  @Test
  public void startsAndAnswersThroughItsBinder() throws Exception
  {
    MxAudioMgrCSPService service = Robolectric.buildService(MxAudioMgrCSPService.class).create().get();
    // With a null intent the service still returns START_NOT_STICKY.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
    String answer = MxFrameworkHost.connect(MxFrameworkHost.FRAMEWORK_PKG).processXML(audioMgr("", ""));
    // The request carries no version, so 7.2 is added by the service.
    assertEquals("7.2", find(answer, "characteristic", "AudioMgr").getAttribute("version"));
  }
  
  @Test
  public void setsAndQueriesAudioReplication() throws Exception
  {
    IMxFrameworkService service = MxFrameworkHost.connect(MxFrameworkHost.FRAMEWORK_PKG);
    // With no parms set, the query answers "2".
    assertEquals("2", query(service, ""));
    assertEquals("1", query(service, "<parm name=\"AudioReplicationAction\" value=\"1\"/>"));
    assertEquals("2", query(service, "<parm name=\"AudioReplicationAction\" value=\"2\"/>"));
    // Setting 0 is accepted without any error but leaves the previous value of 2 in place.
    assertEquals("2", query(service, "<parm name=\"AudioReplicationAction\" value=\"0\"/>"));
    assertEquals("1", query(service, "<parm name=\"AudioReplicationAction\" value=\"1\"/>"));
    // Setting Version raises no error and does not change the action set just before.
    assertEquals("1", query(service, "<parm name=\"Version\" value=\"x\"/>"));
  }
  
  @Test
  public void answersTheManifestVersion() throws Exception
  {
    String answer = MxFrameworkHost.connect(MxFrameworkHost.FRAMEWORK_PKG).processXML(audioMgr("", "<parm-query name=\"Version\"/>"));
    assertEquals("1.0", find(answer, "parm", "Version").getAttribute("value"));
  }
  
  @Test
  public void marksInvalidValuesAndGoesOn() throws Exception
  {
    IMxFrameworkService service = MxFrameworkHost.connect(MxFrameworkHost.FRAMEWORK_PKG);
    for (String value : new String[] { "3", "x" })
    {
      String answer = service.processXML(audioMgr("", "<parm name=\"AudioReplicationAction\" value=\"" + value
          + "\"/><parm name=\"Version\" value=\"1\"/><parm-query name=\"Version\"/>"));
      // Invalid values are marked, but processing goes on: the later Version query is still
      // answered "1.0". The parm-error carries the rejected value.
      assertEquals("invalid", find(answer, "characteristic-error", "AudioMgr").getAttribute("desc"));
      assertEquals(value, find(answer, "parm-error", "AudioReplicationAction").getAttribute("value"));
      assertEquals("1.0", find(answer, "parm", "Version").getAttribute("value"));
    }
    // An error stays in the answer when a later parm succeeds and no query follows
    String answer = service.processXML(audioMgr("", "<parm name=\"AudioReplicationAction\" value=\"3\"/><parm name=\"Version\" value=\"1\"/>"));
    assertNotNull(answer, find(answer, "parm-error", "AudioReplicationAction"));
  }
  
  @Test
  public void stopsAtEmptyValuesAndUnsupportedNames() throws Exception
  {
    IMxFrameworkService service = MxFrameworkHost.connect(MxFrameworkHost.FRAMEWORK_PKG);
    // Columns are the request fragment, the name marked in error, the characteristic's desc and
    // the parm's desc. A blank " " value counts as empty.
    String[][] cases = {
      { "<parm name=\"AudioReplicationAction\" value=\" \"/>", "AudioReplicationAction", "invalid", "Param value is null" },
      { "<parm name=\"Volume\" value=\"1\"/>", "Volume", "unsupported", "Param type is not supported" },
      { "<parm-query name=\"Volume\"/>", "Volume", "unsupported", "Param query is not supported" },
    };
    for (String[] each : cases)
    {
      String answer = service.processXML(audioMgr("", each[0] + "<parm-query name=\"Version\"/>"));
      assertEquals(each[2], find(answer, "characteristic-error", "AudioMgr").getAttribute("desc"));
      assertEquals(each[3], find(answer, "parm-error", each[1]).getAttribute("desc"));
      // Unlike the invalid values above, these errors stop processing, so the Version query that
      // follows is left unanswered.
      assertNull("processing stopped", find(answer, "parm", "Version"));
    }
  }
  
  @Test
  public void marksUnsupportedCharacteristics() throws Exception
  {
    IMxFrameworkService service = MxFrameworkHost.connect(MxFrameworkHost.FRAMEWORK_PKG);
    String answer = service.processXML("<wap-provisioningdoc><characteristic type=\"WifiMgr\"/></wap-provisioningdoc>");
    assertEquals("unsupported", find(answer, "characteristic-error", "WifiMgr").getAttribute("desc"));
    // An unknown nested characteristic is marked on its own while the outer AudioMgr stays a plain
    // characteristic.
    answer = service.processXML(audioMgr("", "<characteristic type=\"Speaker\"><parm name=\"A\" value=\"1\"/></characteristic>"));
    assertEquals("unsupported", find(answer, "characteristic-error", "Speaker").getAttribute("desc"));
    assertNotNull(find(answer, "characteristic", "AudioMgr"));
  }
  
  @Test
  public void refusesOtherCallers() throws Exception
  {
    // The caller's uid maps to a package other than the framework's, so even a valid parm is
    // refused.
    String answer = MxFrameworkHost.connect("com.example.other").processXML(audioMgr("", "<parm name=\"AudioReplicationAction\" value=\"1\"/>"));
    assertEquals("Caller is Unauthorized", find(answer, "characteristic-error", "AudioMgr").getAttribute("desc"));
  }
  
  @Test
  public void refusesNewerDsdVersions() throws Exception
  {
    IMxFrameworkService service = MxFrameworkHost.connect(MxFrameworkHost.FRAMEWORK_PKG);
    // 7.3 is above the supported version and is refused; 7.2, equal to it, is accepted.
    String answer = service.processXML(audioMgr(" version=\"7.3\"", ""));
    assertEquals("The DSD version is higher than current supported DSD 7.2",
        find(answer, "characteristic-error", "AudioMgr").getAttribute("desc"));
    assertNotNull(find(service.processXML(audioMgr(" version=\"7.2\"", "")), "characteristic", "AudioMgr"));
  }
  
  @Test
  public void processXmlRequestGoesThroughTheProxy() throws Exception
  {
    IMxFrameworkService service = MxFrameworkHost.connect(MxFrameworkHost.FRAMEWORK_PKG);
    // Because connect hides the local interface, every call goes through the Stub's proxy and its
    // parcels.
    assertFalse(service instanceof IMxFrameworkService.Stub);
    Map<String, String> map = new HashMap<String, String>();
    map.put("key", "value");
    String request = audioMgr("", "<parm-query name=\"Version\"/><parm-query name=\"AudioReplicationAction\"/>");
    // The extra map does not change the answer processXmlRequest gives.
    assertEquals(service.processXML(request), service.processXmlRequest(request, map));
    // Callers on two binder threads at once each get their own answer
    String other = audioMgr("", "<parm name=\"AudioReplicationAction\" value=\"3\"/>");
    // The expected answers come from serial calls. Concurrent answers can match them only if
    // neither request changes what the other reads.
    String[] expected = { service.processXML(request), service.processXML(other) };
    ExecutorService threads = Executors.newFixedThreadPool(2);
    List<Future<String>> answers = new ArrayList<Future<String>>();
    // Tasks alternate between the two requests, so task i is compared with expected[i % 2].
    for (int i = 0; i < 400; i++) {
      String each = i % 2 == 0 ? request : other;
      answers.add(threads.submit(() -> service.processXML(each)));
    }
    for (int i = 0; i < answers.size(); i++) {
      assertEquals(expected[i % 2], answers.get(i).get());
    }
    threads.shutdown();
  }
}
