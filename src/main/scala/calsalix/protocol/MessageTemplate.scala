/*
 * Defines typed message kinds, each tied to a literal message-type string, and builds outgoing
 * messages from them. A template's msgType comes from its singleton type parameter, and unapply
 * uses it with the template's codec to decode a Message's content. The extension methods create a
 * header with a fresh random id, the connection's session and username, the protocol version and
 * the current time. They then serialise the request into the message content.
 */
package calsalix.protocol

import java.time.Instant
import java.util.UUID

import com.github.plokhotnyuk.jsoniter_scala.core.{JsonValueCodec, writeToArray}
import calsalix.RawJson

abstract class MessageTemplate[RequestType<:String with Singleton : ValueOf, RequestStructure] {
  type Type = RequestStructure
  type MessageType = RequestType

  def codec: JsonValueCodec[RequestStructure]

  /**
   * The string literal that fills RequestType, taken from its ValueOf instance.
   */
  val msgType: String = implicitly[ValueOf[RequestType]].value

  /**
   * Lets a template serve as an extractor in a pattern such as case t(req) =>, with the result
   * coming from Message.readContent.
   */
  def unapply(msg: Message): Option[Type] = {
    Message.readContent[RequestStructure](msgType, msg)(codec)
  }
}

object MessageTemplate {
  implicit class MessageTemplateExtension[T](template: MessageTemplate[_, T]) {
    /**
     * Uses the parent's header as the parent header and carries over its metadata.
     */
    def toMessage(request: T, parent: Message)(implicit info: ConnectionInfo): Message =
      toMessage(request, Some(parent.header), parent.metadata)

    def toMessage(request: T, parent: Option[Header],
                  metadata: Map[String, RawJson])(implicit info: ConnectionInfo): Message = {
      val msgId = UUID.randomUUID().toString
      val session = info.session
      val username = info.username
      val msgType = template.msgType
      val version = Some(Protocol.version)
      val date = Some(Instant.now())

      val header = new Header(msgId, username, session, msgType, version, date)
      toMessage(request, header, parent, metadata)
    }

    def toMessage(request: T, header: Header, parent: Option[Header],
                  metadata: Map[String, RawJson]): Message = {
      // Brought into implicit scope so that writeToArray can find it.
      implicit val codec = template.codec
      val contents = writeToArray[T](request)
      // Only the header, parent header, metadata and content are filled in; the first and last
      // fields stay None.
      Message(
        None,
        header,
        OptionalHeader(parent),
        metadata,
        new RawJson(contents),
        None
      )
    }
  }
}
