package com.lornetor.ifa.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornetor.ifa.mirror.javascripting.FontJavascripted;
import com.lornetor.ifa.mirror.javascripting.FontMarshall;
import com.lornetor.ifa.mirror.javascripting.JavascriptingFactory;
import com.lornetor.ifa.mirror.javascripting.ProjectJavascripted;
import com.lornetor.ifa.mirror.javascripting.ProposalJavascripted;
import com.lornetor.ifa.mirror.javascripting.SelectJavascripted;
import com.lornetor.ifa.mirror.messaging.MessageBinary;
import com.lornetor.ifa.mirror.messaging.MessageJson;

import java.util.Arrays;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules mirroring rests on: joining, splitting frames, choosing and quoting scripts. */
@RunWith(RobolectricTestRunner.class)
public class MirrorRulesTest {
  @Test
  public void joinPutsTheSeparatorBetweenItems() {
    assertEquals("a,b,c", StringUtils.join(new String[] {"a", "b", "c"}));
    assertEquals("a; b", StringUtils.join(new String[] {"a", "b"}, "; "));
    assertEquals("1|2", StringUtils.join(Arrays.asList(1, 2), '|'));
    assertEquals("", StringUtils.join((java.util.Collection<?>) null));
  }

  @Test
  public void binaryFramesSplitAtTheFirstNewline() throws Exception {
    MessageBinary message = Parsey.parseBinary(ByteString.encodeUtf8("{\"command\":{\"type\":5}}\nline 1\nline 2"));
    assertEquals(5, (int) message.getMessageType());
    assertEquals(ByteString.encodeUtf8("line 1\nline 2"), message.getPayload());

    try {
      Parsey.parseBinary(ByteString.encodeUtf8("{\"command\":{\"type\":5}}"));
      throw new AssertionError("a frame without a newline was accepted");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void theFactoryRejectsAnUnknownType() throws Exception {
    new JavascriptingFactory().getJavascripterFromType(new MessageJson("{\"command\":{\"type\":12}}"), null);
  }

  @Test
  public void scriptsQuoteIdsAndRejectMalformedJson() throws Exception {
    FontJavascripted font = new FontJavascripted(new FontMarshall("a\"b"), "AAAA");
    assertTrue(font.getInline().startsWith("try { window[\"a\\\"b\"]={\"hash\":\"a\\\"b\",\"postScriptNames\":[]}; }"));
    assertTrue(font.getChunked().contains("window[\"a\\\"b\"].fontDataBase64=encode;"));
    String select = new SelectJavascripted(new MessageJson(
        "{\"command\":{\"type\":8,\"selectedPageID\":\"p'1\",\"selectedArtboardID\":\"a\\\"1\"}}")).getInline();
    assertTrue(select.contains("mirror.updateSelectedPageArtboard(\"p\\u00271\", \"a\\\"1\");"));

    assertEquals("", new ProjectJavascripted(new MessageJson("{\"command\":{\"type\":4,\"project\":\"{oops\"}}"))
        .getChunked());
    assertEquals("", new ProposalJavascripted(new MessageJson("{\"command\":{\"type\":7,\"proposal\":\"[1,\"}}"))
        .getInline());
  }
}
