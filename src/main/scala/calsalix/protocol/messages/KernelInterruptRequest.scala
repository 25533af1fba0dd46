/*
 * Declares the interrupt_request message template, whose content carries no data and so is typed
 * as Unit.
 */
package calsalix.protocol.messages

import com.github.plokhotnyuk.jsoniter_scala.core._
import calsalix.protocol.MessageTemplate

object KernelInterruptRequest extends MessageTemplate["interrupt_request", Unit] {
  // The content is written as {}, and any object is read back as ().
  implicit val codec: JsonValueCodec[Unit] = new JsonValueCodec[Unit] {
    override def nullValue: Unit = ()

    override def decodeValue(in: JsonReader, default: Unit): Unit =
      // Peeking for '{' and then rolling back lets skip consume the whole object, whatever keys it
      // holds; anything that is not an object goes to readNullOrTokenError.
      if (in.isNextToken('{')) {
        in.rollbackToken()
        in.skip()
      } else in.readNullOrTokenError(default, '{')

    override def encodeValue(x: Unit, out: JsonWriter): Unit = {
      out.writeObjectStart()
      out.writeObjectEnd()
    }
  }
}
