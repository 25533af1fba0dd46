/*
 * Tests the shared Error and Abort reply codecs. Both round-trip with and without an execution
 * count, missing required fields are named, and a JSON null execution_count reads as None.
 */
package calsalix.protocol.messages

import com.github.plokhotnyuk.jsoniter_scala.core._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ReplyCodecsTest {
  private val errors = new ErrorCodec
  private val aborts = new AbortCodec

  private def failure[T](json: String, codec: JsonValueCodec[T]): String =
    assertThrows(classOf[JsonReaderException], () => readFromString(json)(codec)).getMessage

  private def roundTrip[T](value: T, codec: JsonValueCodec[T]): T =
    readFromString(writeToString(value)(codec))(codec)

  @Test def repliesRoundTripWithAndWithoutExecutionCount(): Unit =
    // Each count runs through both codecs, so Some(3) and None must each survive a write followed
    // by a read.
    for (count <- List(Some(3), None)) {
      val error = Reply.Error[Int]("NameError", "x not defined", List("a", "b"), count)
      assertEquals(error, roundTrip[Reply.Error[_]](error, errors))
      val abort = Reply.Abort[Int](count)
      assertEquals(abort, roundTrip[Reply.Abort[_]](abort, aborts))
    }

  @Test def missingRequiredFieldsAreNamed(): Unit = {
    assertTrue(failure("""{"ename":"E","evalue":"v"}""", errors).contains("\"status\""))
    assertTrue(failure("""{"execution_count":2}""", aborts).contains("\"status\""))
    assertTrue(failure("""{"status":"error","evalue":"v"}""", errors).contains("\"ename\""))
  }

  @Test def nullExecutionCountReadsAsNone(): Unit = {
    val error = readFromString("""{"status":"error","ename":"E","evalue":"v","execution_count":null}""")(errors)
    // traceback is absent from the input and reads back as an empty list.
    assertEquals(Reply.Error[Int]("E", "v", Nil, None), error)
    assertEquals(Reply.Abort[Int](None), readFromString("""{"status":"abort","execution_count":null}""")(aborts))
  }
}
