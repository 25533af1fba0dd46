/*
 * Defines four message channels as singletons carrying their wire names, plus a jsoniter codec
 * that writes a channel as its name and reads it back by exact string match.
 */
package calsalix.protocol.messages

import com.github.plokhotnyuk.jsoniter_scala.core._

sealed abstract class Channel(val channel: String)

object Channel {
  case object Shell extends Channel("shell")
  case object Control extends Channel("control")
  case object Publish extends Channel("iopub")
  case object Input extends Channel("stdin")

  val all: Seq[Channel] = Seq(Shell, Publish, Control, Input)

  implicit val channelCodec: JsonValueCodec[Channel] = new JsonValueCodec[Channel] {
  def nullValue: Channel = null
  /**
   * Writes the wire name, so Publish is written as "iopub".
   */
  def encodeValue(c: Channel, out: JsonWriter): Unit = out.writeVal(c.channel)
  /**
   * A JSON null decodes to null, matching nullValue; any other unknown string raises a decode
   * error.
   */
  def decodeValue(in: JsonReader, default: Channel): Channel = in.readString(null) match {
    case null => null
    case Shell.channel => Shell
    case Control.channel => Control
    case Publish.channel => Publish
    case Input.channel => Input
    case v => in.decodeError("Expected valid channel (shell, control, publish or input), obtained " + v)
  }
}
}
