/*
 * Checks the inspect codecs. terse and detailed set detail_level to 0 and 1, missing fields are
 * named in the errors, and ok and error replies round-trip. A reply must start with a known status
 * and, when it is ok, carry found.
 */
package calsalix.protocol.messages

import com.github.plokhotnyuk.jsoniter_scala.core._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class InspectTest {
  private def failure[T](json: String)(implicit codec: JsonValueCodec[T]): String =
    assertThrows(classOf[JsonReaderException], () => readFromString[T](json)).getMessage

  @Test def terseAndDetailedSetTheDetailLevel(): Unit = {
    assertEquals("""{"code":"x","cursor_pos":1,"detail_level":0}""", writeToString(InspectRequest.terse("x", 1)))
    assertEquals("""{"code":"x","cursor_pos":1,"detail_level":1}""", writeToString(InspectRequest.detailed("x", 1)))
  }

  @Test def aMissingRequestFieldIsNamed(): Unit =
    assertTrue(failure[InspectRequest]("""{"code":"x","detail_level":0}""").contains("\"cursor_pos\""))

  @Test def okAndErrorRepliesRoundTrip(): Unit = {
    val ok = """{"status":"ok","found":true,"metadata":{"a":[1]},"data":{"text/plain":"x"}}"""
    // Writing the value back reproduces the input exactly, so key order and the raw metadata and
    // data values all survive.
    assertEquals(ok, writeToString(readFromString[InspectReply](ok)))
    val error = InspectReply.error("NameError", "x", List("t"), Some(2))
    assertEquals(error, readFromString[InspectReply](writeToString(error)))
  }

  @Test def repliesWithoutLeadingKnownStatusOrFoundAreRejected(): Unit = {
    // status must be the first key; when found comes first, the reader reports that it expected
    // status.
    assertTrue(failure[InspectReply]("""{"found":true,"status":"ok","metadata":{}}""").contains("expected key: \"status\""))
    assertTrue(failure[InspectReply]("""{"status":"maybe","found":true,"metadata":{}}""").contains("\"status\""))
    assertTrue(failure[InspectReply]("""{"status":"ok","metadata":{}}""").contains("\"found\""))
  }
}
