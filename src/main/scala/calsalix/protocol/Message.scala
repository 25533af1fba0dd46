/*
 * Models a Jupyter wire message and converts it to and from JSON with snake_case keys. The channel
 * falls back to shell when none is given, and content stays as raw JSON until a caller decodes it
 * as the type that matches the header's message type. The parent header has its own codec: an
 * empty object, a null or a full header all decode, and an absent parent header is written back as
 * an empty object.
 */
package calsalix.protocol

import com.github.plokhotnyuk.jsoniter_scala.core._
import com.github.plokhotnyuk.jsoniter_scala.macros._
import calsalix.RawJson
import calsalix.protocol.messages.Channel

/**
  * The parts of the message as defined in
  * * Messaging in Jupyter
  * @param identities
  * - zmq routing prefix
  * @param parentHeader
  * - header of the message from which this message originated
  */
final case class Message(
    identities: Option[List[String]],
    header: Header,
    parentHeader: OptionalHeader,
    metadata: Map[String, RawJson],
    content: RawJson,
    channel: Channel)

object Message {
  def apply(
      identities: Option[List[String]],
      header: Header,
      parentHeader: OptionalHeader,
      metadata: Map[String, RawJson],
      content: RawJson,
      channel: Option[Channel]
  ): Message =
    // A missing channel becomes Channel.Shell.
    new Message(
      identities,
      header,
      parentHeader,
      metadata,
      content,
      channel.getOrElse(Channel.Shell)
    )

  // snake_case keys; empty metadata is still written
  implicit val messageCodec: JsonValueCodec[Message] = JsonCodecMaker
    .make[Message](
      CodecMakerConfig.withFieldNameMapper(JsonCodecMaker.enforce_snake_case).withTransientEmpty(false))

  def readContent[T: JsonValueCodec](msgType: String,
                                     msg: Message): Option[T] =
    // The backticks compare against the msgType parameter instead of binding a new name, so only
    // an exact match decodes; malformed content then throws rather than returning None.
    msg.header.msgType match {
      case `msgType` =>
        Some(readFromArray[T](msg.content.value))
      case _ => None
    }
}

/**
  * The header field in a jupyter message may be an empty json object according
  * to the specification
  */
case class OptionalHeader private[calsalix] (
    underlying: Option[Header]
)

object OptionalHeader {
  def apply(header: Header): OptionalHeader =
    OptionalHeader(Some(header))
  val none: OptionalHeader = OptionalHeader(None)

  implicit val optionalHeaderCodec: JsonValueCodec[OptionalHeader] =
    new JsonValueCodec[OptionalHeader] {
      private val optionHeaderCodec: JsonValueCodec[Option[Header]] =
        new JsonValueCodec[Option[Header]] {
          def nullValue: Option[Header] = None

          override def decodeValue(
              in: JsonReader,
              default: Option[Header]
          ): Option[Header] =
            // If the next token starts with 'n', the rest must spell null, and the default None is
            // returned.
            if (in.isNextToken('n')) in.readNullOrError(default, "expected value or null")
            else {
              // Pushes back the byte that isNextToken consumed, so the header codec sees the
              // opening brace.
              in.rollbackToken()
              Some(Header.headerCodec.decodeValue(in, Header.headerCodec.nullValue))
            }

          override def encodeValue(x: Option[Header], out: JsonWriter): Unit =
            x match {
              case Some(x) => Header.headerCodec.encodeValue(x, out)
              case None    => out.writeNull()
            }
        }

      override def nullValue: OptionalHeader = null

      override def encodeValue(h: OptionalHeader, out: JsonWriter): Unit = {
        h.underlying match {
          // Written as {} rather than null, which decodeValue reads back as None.
          case None =>
            out.writeObjectStart()
            out.writeObjectEnd()
          case _ =>
            optionHeaderCodec.encodeValue(h.underlying, out)
        }
      }

      override def decodeValue(
          in: JsonReader,
          default: OptionalHeader
      ): OptionalHeader = {
        // The probe below consumes bytes, so a non-empty header such as {"msg_id":...} is re-read
        // from its brace after rollbackToMark.
        in.setMark()
        val isEmpty = in.isNextToken('{') && in.isNextToken('}')

        if (isEmpty) {
          OptionalHeader(None)
        } else {
          in.rollbackToMark()
          val res = optionHeaderCodec.decodeValue(in, optionHeaderCodec.nullValue)
          OptionalHeader(res)
        }
      }
    }
}
