/*
 * Converts Reply.Error to and from JSON with jsoniter-scala. Encoding writes status "error",
 * ename, evalue and the traceback array every time, and writes execution_count only when it is
 * Some. Decoding walks the object's keys once and tracks which of the five fields were seen in a
 * bitmask. It skips unknown keys and fails on a repeated key or on a missing status, ename or
 * evalue. An absent traceback becomes an empty list and an absent count becomes None.
 */
package calsalix.protocol.messages

import com.github.plokhotnyuk.jsoniter_scala.core._

final class ErrorCodec extends JsonValueCodec[Reply.Error[_]] {
  def nullValue: Reply.Error[_] = null

  def decodeValue(
      in: JsonReader,
      e: Reply.Error[_]
  ): Reply.Error[_] = decodeError(in, e)
  def encodeValue(x: Reply.Error[_], out: JsonWriter): Unit =
    encodeError(x, out)

  private[this] def decodeTraceback(
      in: JsonReader,
      default: List[String]
  ): List[String] =
    // Null or an empty array returns default, which is Nil when called from decodeError.
    if (in.isNextToken('[')) {
      if (in.isNextToken(']')) default
      else {
        in.rollbackToken()
        val x = new scala.collection.mutable.ListBuffer[String]
        x += in.readString(null)
        while (in.isNextToken(',')) x += in.readString(null)
        // The loop stops at the first non-comma token, and that token must close the array.
        if (in.isCurrentToken(']')) x.toList
        else in.arrayEndOrCommaError()
      }
    } else in.readNullOrTokenError(default, '[')

  private[this] def decodeError(
      in: JsonReader,
      default: Reply.Error[_]
  ): Reply.Error[_] =
    if (in.isNextToken('{')) {
      var _status: java.lang.String = null
      var _ename: java.lang.String = null
      var _evalue: java.lang.String = null
      var _traceback: List[java.lang.String] = Nil
      var _executionCount: Option[Int] = None
      // 31 sets bits 0 through 4, one per field in fieldName order, and the first match of each
      // field clears its bit.
      var p0: Int = 31
      if (!in.isNextToken('}')) {
        in.rollbackToken()
        var l = -1
        while (l < 0 || in.isNextToken(',')) {
          l = in.readKeyAsCharBuf()
          if (in.isCharBufEqualsTo(l, "status")) {
            if ((p0 & 1) != 0) {
              p0 ^= 1
              _status = in.readString(_status)
            } else in.duplicatedKeyError(l)
          } else if (in.isCharBufEqualsTo(l, "ename")) {
            if ((p0 & 2) != 0) {
              p0 ^= 2
              _ename = in.readString(_ename)
            } else in.duplicatedKeyError(l)
          } else if (in.isCharBufEqualsTo(l, "evalue")) {
            if ((p0 & 4) != 0) {
              p0 ^= 4
              _evalue = in.readString(_evalue)
            } else in.duplicatedKeyError(l)
          } else if (in.isCharBufEqualsTo(l, "traceback")) {
            if ((p0 & 8) != 0) {
              p0 ^= 8
              _traceback = decodeTraceback(in, _traceback)
            } else in.duplicatedKeyError(l)
          } else if (in.isCharBufEqualsTo(l, "execution_count")) {
            if ((p0 & 16) != 0) {
              p0 ^= 16
              // A literal null keeps None; otherwise the value must be an Int.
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
        // The token after the last value must be the closing brace.
        if (!in.isCurrentToken('}')) in.objectEndOrCommaError()
      }
      // status, ename and evalue are required
      if ((p0 & 7) != 0) {
        in.requiredFieldError(
          fieldName(Integer.numberOfTrailingZeros(p0 & 7))
        )
      }
      // The parsed status string is not used, because the case class carries no status.
      Reply.Error(_ename, _evalue, _traceback, _executionCount)
    } else in.readNullOrTokenError(default, '{')

  /**
   * Walks the list by head and tail, so an empty list writes [].
   */
  private[this] def encodeTraceback(x: List[String], out: JsonWriter): Unit = {
    out.writeArrayStart()
    var l = x
    while (l ne Nil) {
      out.writeVal(l.head)
      l = l.tail
    }
    out.writeArrayEnd()
  }

  private[this] def encodeError(
      x: Reply.Error[_],
      out: JsonWriter
  ): Unit = {
    out.writeObjectStart()
    out.writeNonEscapedAsciiKey("status")
    out.writeNonEscapedAsciiVal("error")
    out.writeNonEscapedAsciiKey("ename")
    out.writeVal(x.ename)
    out.writeNonEscapedAsciiKey("evalue")
    out.writeVal(x.evalue)
    out.writeNonEscapedAsciiKey("traceback")
    encodeTraceback(x.traceback, out)
    val v = x.executionCount
    if (v != None) {
      out.writeNonEscapedAsciiKey("execution_count")
      out.writeVal(v.get)
    }
    out.writeObjectEnd()
  }

  // JSON key for the field bit index
  private[this] def fieldName(i: Int): String = i match {
    case 0 => "status"
    case 1 => "ename"
    case 2 => "evalue"
    case 3 => "traceback"
    case 4 => "execution_count"
  }

}
