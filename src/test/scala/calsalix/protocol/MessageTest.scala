package calsalix.protocol

import calsalix.protocol.messages.InspectRequest
import com.github.plokhotnyuk.jsoniter_scala.core.{readFromArray, writeToArray}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MessageTest {
  private implicit val info: ConnectionInfo = ConnectionInfo("tester")

  @Test def inspectRequestRoundTripsThroughMessageCodec(): Unit = {
    val request = InspectRequest.detailed("print(xs)", 6)
    val msg     = InspectRequest.toMessage(request, None, Map.empty)
    val json    = writeToArray(msg)
    assertTrue(new String(json, "UTF-8").contains("\"parent_header\":{}"))
    val back    = readFromArray[Message](json)
    assertEquals(Some(request), InspectRequest.unapply(back))
    assertEquals(None, back.parentHeader.underlying)
  }
}
