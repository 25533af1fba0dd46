/*
 * Pins the exact JSON of comm messages: target_module is left out when it is None, and
 * CommInfoReply writes its map keys as given.
 */
package calsalix.protocol.messages

import calsalix.RawJson
import com.github.plokhotnyuk.jsoniter_scala.core._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CommsTest {
  private val data = new RawJson("{}".getBytes("UTF-8"))

  @Test def commOpenWritesTargetModuleOnlyWhenSet(): Unit = {
    val open = CommOpen("c1", data, "t")
    assertEquals("""{"comm_id":"c1","data":{},"target_name":"t"}""", writeToString(open)(CommOpenRequest.codec))
    assertEquals(
      """{"comm_id":"c1","data":{},"target_name":"t","target_module":"m"}""",
      writeToString(open.copy(targetModule = Some("m")))(CommOpenRequest.codec)
    )
  }

  @Test def commInfoReplyKeepsTheKeysOfComms(): Unit = {
    // The mixed-case key is kept exactly as written, unlike snake_case field names such as
    // comm_id.
    val reply = CommInfoReply(Map("myComm_Id" -> CommInfo("tgt")))
    assertEquals("""{"comms":{"myComm_Id":{"target_name":"tgt"}}}""", writeToString(reply)(CommInfoReply.codec))
  }
}
