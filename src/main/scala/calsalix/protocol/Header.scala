/*
 * Describes a message header with a jsoniter-scala codec for reading and writing it as JSON;
 * version and date are optional.
 */
package calsalix.protocol

import java.time.Instant

import com.github.plokhotnyuk.jsoniter_scala.core.JsonValueCodec
import com.github.plokhotnyuk.jsoniter_scala.macros.{CodecMakerConfig, JsonCodecMaker}

final case class Header(
    msgId: String,
    username: String,
    session: String,
    msgType: String,
    version: Option[String],
    date: Option[Instant]
)

object Header {

  // JSON keys are snake_case on the wire (msg_id, msg_type)
  implicit val headerCodec: JsonValueCodec[Header] =
    // The mapper renames every field, so single-word names such as username stay unchanged.
    JsonCodecMaker.make(CodecMakerConfig.withFieldNameMapper(JsonCodecMaker.enforce_snake_case))

}
