/*
 * Models an inspect request as source code, a cursor position and a detail level, with a
 * hand-written JSON codec using the keys "code", "cursor_pos" and "detail_level". The constructor
 * is private, so code outside this file builds requests through terse (level 0) or detailed (level
 * 1). Decoding demands all three keys, and encoding always writes all three.
 */
package calsalix.protocol.messages

import com.github.plokhotnyuk.jsoniter_scala.core._
import calsalix.protocol.MessageTemplate

/**
 * The private constructor limits outside code to the terse and detailed builders.
 */
final case class InspectRequest private (code: String, cursorPos: Int, detailLevel: Int)

object InspectRequest extends MessageTemplate["inspect_request", InspectRequest] {
  def terse(code: String, cursorPos: Int): InspectRequest = InspectRequest(code, cursorPos, 0)
  def detailed(code: String, cursorPos: Int): InspectRequest = InspectRequest(code, cursorPos, 1)

  implicit val codec: JsonValueCodec[InspectRequest] = new JsonValueCodec[InspectRequest] {
    override def nullValue: InspectRequest = null

    override def decodeValue(in: JsonReader, default: InspectRequest): InspectRequest = (if (in.isNextToken('{')) {
      var code: String = null
      var cursorPos = 0
      var detailLevel = 0
      // Bits 0 to 2 stand for code, cursor_pos and detail_level while they are unseen; a repeated
      // key is a duplicate error.
      var p0: Int = 7
      if (!in.isNextToken('}')) {
        in.rollbackToken()
        var l: Int = -1
        while ({
          (l < 0 || in.isNextToken(',')) && {
            l = in.readKeyAsCharBuf()
            if (in.isCharBufEqualsTo(l, "code")) code = {
              if ((p0 & 0x00000001) != 0) {
                p0 ^= 0x00000001
                in.readString(code)
              } else in.duplicatedKeyError(l)
            }
            else if (in.isCharBufEqualsTo(l, "cursor_pos")) cursorPos = {
              if ((p0 & 0x00000002) != 0) {
                p0 ^= 0x00000002
                in.readInt()
              } else in.duplicatedKeyError(l)
            }
            else if (in.isCharBufEqualsTo(l, "detail_level")) detailLevel = {
              if ((p0 & 0x00000004) != 0) {
                p0 ^= 0x00000004
                in.readInt()
              } else in.duplicatedKeyError(l)
            }
            else in.skip()
            true
          }
        }) ()
        if (!in.isCurrentToken('}')) in.objectEndOrCommaError()
      }
      // All three keys are required. If detail_level is missing, p0 = 4 and 4 & 7 = 4, which has 2
      // trailing zeros, so the error names "detail_level". A decoded detail_level is any int, not
      // only 0 or 1.
      if ((p0 & 0x00000007) != 0) in.requiredFieldError(fieldName(java.lang.Integer.numberOfTrailingZeros(p0 & 0x00000007)))
      new InspectRequest(code, cursorPos, detailLevel)
    } else in.readNullOrTokenError(default, '{')
      )
    @inline private[this] def fieldName(i: Int): java.lang.String = (i: @annotation.switch) match {
      case 0 => "code"
      case 1 => "cursor_pos"
      case 2 => "detail_level"
    }

    // Writes the fields in a fixed order; the decoder accepts them in any order.
    override def encodeValue(x: InspectRequest, out: JsonWriter): Unit = {
      out.writeObjectStart()
      out.writeNonEscapedAsciiKey("code")
      out.writeVal(x.code)
      out.writeNonEscapedAsciiKey("cursor_pos")
      out.writeVal(x.cursorPos)
      out.writeNonEscapedAsciiKey("detail_level")
      out.writeVal(x.detailLevel)
      out.writeObjectEnd()
    }
  }
}
