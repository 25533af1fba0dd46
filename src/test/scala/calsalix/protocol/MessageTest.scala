/*
 * Checks the Message JSON codec. An inspect request round-trips, an absent parent header is
 * written as {} and read back as None from {} or null, an unknown channel is refused, and reading
 * content for the wrong message type gives None.
 */
package calsalix.protocol

import java.nio.charset.StandardCharsets.UTF_8

import calsalix.protocol.messages.{CommMsg, InspectRequest}
import com.github.plokhotnyuk.jsoniter_scala.core._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MessageTest {
  private implicit val info: ConnectionInfo = ConnectionInfo("tester")
  private val request                       = InspectRequest.detailed("print(xs)", 6)
  private val msg                           = InspectRequest.toMessage(request, None, Map.empty)
  private val json                          = new String(writeToArray(msg), UTF_8)

  private def read(json: String): Message = readFromArray[Message](json.getBytes(UTF_8))

  @Test def inspectRequestRoundTripsThroughMessageCodec(): Unit = {
    // A message with no parent and no metadata writes both as empty objects.
    assertTrue(json.contains("\"parent_header\":{},\"metadata\":{}"))
    val back = read(json)
    assertEquals(Some(request), InspectRequest.unapply(back))
    assertEquals(None, back.parentHeader.underlying)
  }

  @Test def nullAndFullParentHeadersReadBack(): Unit = {
    assertEquals(None, read(json.replace("\"parent_header\":{}", "\"parent_header\":null")).parentHeader.underlying)
    val child = InspectRequest.toMessage(request, Some(msg.header), Map.empty)
    assertEquals(Some(msg.header), read(new String(writeToArray(child), UTF_8)).parentHeader.underlying)
  }

  @Test def unknownChannelIsRejected(): Unit = {
    // Only the channel value changes, so the exception comes from the channel check, and its
    // message quotes the bad value.
    val bogus = json.replace("\"channel\":\"shell\"", "\"channel\":\"bogus\"")
    val error = assertThrows(classOf[JsonReaderException], () => read(bogus))
    assertTrue(error.getMessage.contains("bogus"))
  }

  @Test def readContentGivesNoneForAnotherMsgType(): Unit =
    // msg is an inspect_request, so asking it for comm_msg content yields None.
    assertEquals(None, Message.readContent[CommMsg]("comm_msg", msg)(CommMsg.commMsgCodec))
}
