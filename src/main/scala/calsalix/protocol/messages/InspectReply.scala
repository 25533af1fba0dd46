/*
 * Defines the reply to an inspect request as one of two cases, Success or Error, and hand-writes
 * the JSON codec that converts between them and one JSON object. The object's "status" value ("ok"
 * or "error") picks the case. Decoding reads ahead to that status, rewinds, and then reads the
 * whole object again with the decoder for that case. Encoding always writes "status" first, so any
 * output of this codec can be read back by decodeValue.
 */
package calsalix.protocol.messages

import com.github.plokhotnyuk.jsoniter_scala.core._
import calsalix.protocol.MessageTemplate
import calsalix.RawJson

sealed abstract class InspectReply

object InspectReply  extends MessageTemplate["inspect_reply", InspectReply] {

  /**
   * Builds the Success case, which encodes with "status": "ok".
   */
  def ok(found: Boolean, metadata: RawJson, data: Payloads.MimeBundle): InspectReply =
    Success(found, metadata, data)
  def error(
             ename: String,
             evalue: String,
             traceback: List[String],
             executionCount: Option[Int] = None,
           ): InspectReply =
    // Builds the Error case, which encodes with "status": "error"; executionCount defaults to None
    // and is then left out of the JSON.
    Error(ename, evalue, traceback, executionCount)

  final case class Success(
                            found: Boolean,
                            metadata: RawJson,
                            data: Payloads.MimeBundle,
                          ) extends InspectReply

  final case class Error(
                          ename: String,
                          evalue: String,
                          traceback: List[String],
                          executionCount: Option[Int] = None,
                        ) extends InspectReply

  implicit val codec: JsonValueCodec[InspectReply] = new JsonValueCodec[InspectReply] {
    // Shared default for "data" when the key is absent, so decodeSuccessReply allocates no new
    // empty map.
    val emptyMap = Map.empty[String, RawJson]

    override def nullValue: InspectReply = null

    override def decodeValue(in: JsonReader, default: InspectReply): InspectReply = {
      // The mark lets the reader rewind to the opening brace once the status has been read, so the
      // chosen decoder sees the whole object.
      in.setMark()
      if (in.isNextToken('{')) {
        // The decoder only reads ahead over the first key, so "status" must come first; any other
        // first key fails decoding, even if "status" appears later.
        if ("status" != in.readKeyAsString()) in.decodeError("expected key: \"status" + '"')
        val l = in.readStringAsCharBuf()
        if (in.isCharBufEqualsTo(l, "ok")) {
          in.rollbackToMark()
          decodeSuccessReply(in, null)
        } else if (in.isCharBufEqualsTo(l, "error")) {
          in.rollbackToMark()
          decodeErrorReply(in, null)
        } else in.discriminatorValueError("status")
      } else in.readNullOrTokenError(default, '{')
    }

    private def decodeTraceback(in: JsonReader, default: List[String]): List[String] = (if (in.isNextToken('[')) {
      // An empty array returns `default` without building a list; the caller passes its current
      // value, Nil.
      if (in.isNextToken(']')) default
      else {
        in.rollbackToken()
        val x = new scala.collection.mutable.ListBuffer[String]
        while ( {
          x += {
            in.readString(null)
          }
          in.isNextToken(',')
        }) ()
        // After the loop the current token must be ']'; anything else, such as a missing comma,
        // raises an array error.
        if (in.isCurrentToken(']')) x.toList
        else in.arrayEndOrCommaError()
      }
    } else in.readNullOrTokenError(default, '[')
      )

    private def decodeErrorReply(in: JsonReader, default: Error): Error = (if (in.isNextToken('{')) {
      var ename: String = null
      var evalue: String = null
      var traceback: List[String] = Nil
      var executionCount: Option[Int] = None
      // Bits 0 to 3 stand for ename, evalue, traceback and execution_count, and each bit is set
      // while its key is unseen. XOR clears the bit on first sight, and a key seen a second time
      // is a duplicate error.
      var p0: Int = 15
      var statusUnread = true
      if (!in.isNextToken('}')) {
        in.rollbackToken()
        var l: Int = -1
        while ( {
          (l < 0 || in.isNextToken(',')) && {
            l = in.readKeyAsCharBuf()
            if (in.isCharBufEqualsTo(l, "ename")) ename = {
              if ((p0 & 0x00000001) != 0) {
                p0 ^= 0x00000001
                in.readString(ename)
              } else in.duplicatedKeyError(l)
            } else if (in.isCharBufEqualsTo(l, "evalue")) evalue = {
              if ((p0 & 0x00000002) != 0) {
                p0 ^= 0x00000002
                in.readString(evalue)
              } else in.duplicatedKeyError(l)
            } else if (in.isCharBufEqualsTo(l, "traceback")) traceback = {
              if ((p0 & 0x00000004) != 0) {
                p0 ^= 0x00000004
                decodeTraceback(in, traceback)
              } else in.duplicatedKeyError(l)
            } else if (in.isCharBufEqualsTo(l, "execution_count")) executionCount = {
              if ((p0 & 0x00000008) != 0)  {
                p0 ^= 0x00000008
                // A JSON null keeps the current value (None); a number becomes Some of that int.
                if (in.isNextToken('n')) in.readNullOrError(executionCount, "expected value or null")
                else {
                  in.rollbackToken()
                  Some(in.readInt())
                }
              } else in.duplicatedKeyError(l)
            } else if (in.isCharBufEqualsTo(l, "status")) {
              if (statusUnread) {
                statusUnread = false
                in.skip()
              } else in.duplicatedKeyError(l)
            }
            else in.skip()
            true
          }
        }) ()
        if (!in.isCurrentToken('}')) in.objectEndOrCommaError()
      }
      // Only ename and evalue (mask 3) are required; traceback stays Nil and executionCount stays
      // None when absent. For example, if only evalue was seen, p0 = 15 ^ 2 = 13, 13 & 3 = 1,
      // which has 0 trailing zeros, so the error names "ename".
      if ((p0 & 0x00000003) != 0) in.requiredFieldError(errorFieldName(java.lang.Integer.numberOfTrailingZeros(p0 & 0x00000003)))
      new Error(ename, evalue, traceback, executionCount)
    } else in.readNullOrTokenError(default, '{')
      )
    // Maps a bit index of p0 to its JSON key for the required-field error message.
    @inline private[this] def errorFieldName(i: Int): java.lang.String = (i: @annotation.switch) match {
      case 0 => "ename"
      case 1 => "evalue"
      case 2 => "traceback"
      case 3 => "execution_count"
    }

    private def decodeData(in: JsonReader, default: Map[String, RawJson]): Map[String, RawJson] = (
      if (in.isNextToken('{')) {
        // An empty object returns `default`, which is the shared emptyMap.
        if (in.isNextToken('}')) default
        else {
          in.rollbackToken()
          val x = Map.newBuilder[String, RawJson]
          var i = 0
          while ({
            x += {
              // Each value is kept as RawJson, not parsed further; a key repeated inside "data" is
              // not rejected, and the map builder keeps the later value.
              in.readKeyAsString() -> RawJson.codec.decodeValue(in, RawJson.codec.nullValue)
            }
            i += 1
            // Caps the map at 1024 entries: the check runs after each insert, so the 1025th entry
            // raises an error.
            if (i <= 1024) in.isNextToken(',')
            else in.decodeError("too many map inserts")
          }) ()
          if (in.isCurrentToken('}')) x.result()
          else in.objectEndOrCommaError()
        }
      } else in.readNullOrTokenError(default, '{')
      )

    private def decodeSuccessReply(in: JsonReader, default: Success): Success = (
      if (in.isNextToken('{')) {
        var found = false
        var metadata: RawJson = RawJson.codec.nullValue
        var data: Map[String, RawJson] = emptyMap
        // Bits 0 to 2 track found, metadata and data, handled the same way as in decodeErrorReply.
        var p0: Int = 7
        var statusUnread = true
        if (!in.isNextToken('}')) {
          in.rollbackToken()
          var l: Int = -1
          while ( {
            (l < 0 || in.isNextToken(',')) && {
              l = in.readKeyAsCharBuf()
              if (in.isCharBufEqualsTo(l, "found")) found = {
                if ((p0 & 0x00000001) != 0) {
                  p0 ^= 0x00000001
                  in.readBoolean()
                } else in.duplicatedKeyError(l)
              } else if (in.isCharBufEqualsTo(l, "metadata")) metadata = {
                if ((p0 & 0x00000002) != 0) {
                  p0 ^= 0x00000002
                  RawJson.codec.decodeValue(in, metadata)
                } else in.duplicatedKeyError(l)
              } else if (in.isCharBufEqualsTo(l, "data")) data = {
                if ((p0 & 0x00000004) != 0) {
                  p0 ^= 0x00000004
                  decodeData(in, data)
                } else in.duplicatedKeyError(l)
              } else if (in.isCharBufEqualsTo(l, "status"))
                (if (statusUnread) { statusUnread = false; in.skip() } else in.duplicatedKeyError(l))
              else
                in.skip()
              true
            }
          }) ()
          if (!in.isCurrentToken('}')) in.objectEndOrCommaError()
        }
        // found and metadata are required, and data falls back to emptyMap. With only found seen,
        // p0 = 6 and 6 & 3 = 2, which has 1 trailing zero, so the error names "metadata".
        if ((p0 & 0x00000003) != 0) in.requiredFieldError(successFieldName(java.lang.Integer.numberOfTrailingZeros(p0 & 0x00000003)))
        new Success(found, metadata, data)
      } else in.readNullOrTokenError(default, '{')
      )

    @inline private[this] def successFieldName(i: Int): java.lang.String = (i: @annotation.switch) match {
      case 0 => "found"
      case 1 => "metadata"
      case 2 => "data"
    }

    override def encodeValue(x: InspectReply, out: JsonWriter): Unit = x match {
      case s: Success => encodeSuccess(s, out)
      case s: Error   => encodeError(s, out)
      // A null reply is written as JSON null, which matches nullValue.
      case null       => out.writeNull()
    }

    private def encodeData(x: Map[String, RawJson], out: JsonWriter): Unit = {
      out.writeObjectStart()
      // Writes the entries in the map's own iteration order.
      x.foreachEntry { (k, v) =>
        out.writeKey(k)
        RawJson.codec.encodeValue(v, out)
      }
      out.writeObjectEnd()
    }

    private def encodeSuccess(x: Success, out: JsonWriter): Unit = {
      out.writeObjectStart()
      // "status" is written first because decodeValue requires it as the first key.
      out.writeNonEscapedAsciiKey("status")
      out.writeNonEscapedAsciiVal("ok")
      out.writeNonEscapedAsciiKey("found")
      out.writeVal(x.found)
      out.writeNonEscapedAsciiKey("metadata")
      RawJson.codec.encodeValue(x.metadata, out)
      out.writeNonEscapedAsciiKey("data")
      encodeData(x.data, out)
      out.writeObjectEnd()
    }

    private def encodeTraceback(x: List[String], out: JsonWriter): Unit = {
      out.writeArrayStart()
      x.foreach(out.writeVal)
      out.writeArrayEnd()
    }

    private def encodeError(x: Error, out: JsonWriter): Unit = {
      out.writeObjectStart()

      out.writeNonEscapedAsciiKey("status")
      out.writeNonEscapedAsciiVal("error")

      out.writeNonEscapedAsciiKey("ename")
      out.writeVal(x.ename)

      out.writeNonEscapedAsciiKey("evalue")
      out.writeVal(x.evalue)

      out.writeNonEscapedAsciiKey("traceback")
      encodeTraceback(x.traceback, out)

      val v1 = x.executionCount
      // A None execution count leaves the key out entirely, and the decoder also treats that as
      // None.
      if (v1 != None) {
        out.writeNonEscapedAsciiKey("execution_count")
        out.writeVal(v1.get)
      }

      out.writeObjectEnd()
    }
  }
}
