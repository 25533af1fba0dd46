/*
 * Defines the payloads of the comm messages and binds each to a message type string through
 * MessageTemplate, together with a jsoniter codec. Every codec maps camelCase fields to snake_case
 * keys, so commId is read and written as comm_id, and withTransientNone leaves out fields holding
 * None rather than writing null. CommOpen, CommMsg and CommClose reuse their companion's codec,
 * while the info request and reply derive theirs in place.
 */
package calsalix.protocol.messages

import com.github.plokhotnyuk.jsoniter_scala.core.JsonValueCodec
import com.github.plokhotnyuk.jsoniter_scala.macros.{CodecMakerConfig, JsonCodecMaker}
import calsalix.RawJson
import calsalix.protocol.MessageTemplate

/**
 * When targetModule is left as None, the encoded object has no target_module key at all.
 */
case class CommOpen(
    commId: String,
    data: RawJson,
    targetName: String,
    targetModule: Option[String] = None
)
object CommOpen {
  implicit val commOpenCodec: JsonValueCodec[CommOpen] =
    JsonCodecMaker.make(CodecMakerConfig.withFieldNameMapper(JsonCodecMaker.enforce_snake_case).withTransientNone(true))
}
object CommOpenRequest extends MessageTemplate["comm_open", CommOpen] {
  /**
   * Reusing the companion codec keeps this template's encoding identical to encoding a CommOpen
   * directly.
   */
  override implicit val codec: JsonValueCodec[CommOpen] = CommOpen.commOpenCodec
}

case class CommMsg(commId: String, data: RawJson)
object CommMsg {
  implicit val commMsgCodec: JsonValueCodec[CommMsg] =
    JsonCodecMaker.make(CodecMakerConfig.withFieldNameMapper(JsonCodecMaker.enforce_snake_case).withTransientNone(true))
}
object CommMsgRequest extends MessageTemplate["comm_msg", CommMsg] {
  override implicit val codec: JsonValueCodec[CommMsg] = CommMsg.commMsgCodec
}

case class CommClose(commId: String, data: RawJson)
object CommClose {
  implicit val commCloseCodec: JsonValueCodec[CommClose] =
    JsonCodecMaker.make(CodecMakerConfig.withFieldNameMapper(JsonCodecMaker.enforce_snake_case).withTransientNone(true))
}
object CommCloseRequest
    extends MessageTemplate["comm_close", CommClose] {
  override implicit val codec: JsonValueCodec[CommClose] = CommClose.commCloseCodec
}

case class CommInfo(targetName: String)
object CommInfo {
  implicit val commInfoCodec: JsonValueCodec[CommInfo] =
    JsonCodecMaker.make(CodecMakerConfig.withFieldNameMapper(JsonCodecMaker.enforce_snake_case).withTransientNone(true))
}

/**
 * A request with targetName as None encodes as an empty JSON object, since the None field is
 * dropped.
 */
case class CommInfoRequest(
    targetName: Option[String] = None
)
object CommInfoRequest
    extends MessageTemplate["comm_info_request", CommInfoRequest] {
  override implicit val codec: JsonValueCodec[CommInfoRequest] =
    JsonCodecMaker.make(CodecMakerConfig.withFieldNameMapper(JsonCodecMaker.enforce_snake_case).withTransientNone(true))
}

/**
 * comms encodes as a JSON object keyed by string, each value an object with a target_name key.
 */
case class CommInfoReply(comms: Map[String, CommInfo])
object CommInfoReply
    extends MessageTemplate["comm_info_reply", CommInfoReply] {
  override implicit val codec: JsonValueCodec[CommInfoReply] =
    JsonCodecMaker.make(CodecMakerConfig.withFieldNameMapper(JsonCodecMaker.enforce_snake_case).withTransientNone(true))
}
