/*
 * Converts Reply.Abort to and from a JSON object with jsoniter-scala. Encoding always writes
 * status "abort" and adds execution_count only when it is present. Decoding requires a status key,
 * accepts an integer or null execution_count, skips unknown keys and rejects repeated ones, then
 * builds the Abort from the count alone.
 */
package calsalix.protocol.messages

import com.github.plokhotnyuk.jsoniter_scala.core._

final class AbortCodec extends JsonValueCodec[Reply.Abort[_]] {
  def nullValue: Reply.Abort[_] = null

  def decodeValue(
      in: JsonReader,
      abort: Reply.Abort[_]
  ): Reply.Abort[_] = decodeAbort(in, abort)
  def encodeValue(x: Reply.Abort[_], out: JsonWriter): Unit =
    encodeAbort(x, out)

  private[this] def decodeAbort(
      in: JsonReader,
      default: Reply.Abort[_]
  ): Reply.Abort[_] =
    if (in.isNextToken('{')) {
      var _status: java.lang.String = null
      var _executionCount: Option[Int] = None
      // Bit 0 marks status and bit 1 marks execution_count as not yet seen. The first match of a
      // key clears its bit, so a later match that finds the bit already cleared is a duplicate.
      var p0: Int = 3
      if (!in.isNextToken('}')) {
        in.rollbackToken()
        var l = -1
        // l starts at -1 so the first key is read without a preceding comma.
        while (l < 0 || in.isNextToken(',')) {
          l = in.readKeyAsCharBuf()
          if (in.isCharBufEqualsTo(l, "status")) {
            if ((p0 & 1) != 0) {
              p0 ^= 1
              _status = in.readString(_status)
            } else in.duplicatedKeyError(l)
          } else if (in.isCharBufEqualsTo(l, "execution_count")) {
            if ((p0 & 2) != 0) {
              p0 ^= 2
              // A literal null leaves the count as None; any other value must parse as an Int.
              if (in.isNextToken('n')) {
                _executionCount =
                  in.readNullOrError(_executionCount, "expected value or null")
              } else {
                in.rollbackToken()
                _executionCount = new Some(in.readInt())
              }
            } else in.duplicatedKeyError(l)
          } else {
            in.skip()
          }
        }
        if (!in.isCurrentToken('}')) in.objectEndOrCommaError()
      }
      // status is required
      if ((p0 & 1) != 0) {
        in.requiredFieldError(
          fieldName(Integer.numberOfTrailingZeros(p0 & 1))
        )
      }
      // Only the presence of status is enforced; its string value is not passed on.
      Reply.Abort(_executionCount)
    } else in.readNullOrTokenError(default, '{')

  private[this] def encodeAbort(
      x: Reply.Abort[_],
      out: JsonWriter
  ): Unit = {
    out.writeObjectStart()
    out.writeNonEscapedAsciiKey("status")
    out.writeNonEscapedAsciiVal("abort")
    val v = x.executionCount
    // With no execution count the key is left out, so the output can be just {"status":"abort"}.
    if (v != None) {
      out.writeNonEscapedAsciiKey("execution_count")
      out.writeVal(v.get)
    }
    out.writeObjectEnd()
  }

  // JSON key for the field bit index
  private[this] def fieldName(i: Int): String = i match {
    case 0 => "status"
    case 1 => "execution_count"
  }
}
