package calsalix

import com.github.plokhotnyuk.jsoniter_scala.core.{JsonReader, JsonValueCodec, JsonWriter}

/**
 * A JSON value kept as its raw bytes, written back unchanged.
 */
final class RawJson(val value: Array[Byte])

object RawJson {
  implicit val codec: JsonValueCodec[RawJson] = new JsonValueCodec[RawJson] {
    override def nullValue: RawJson = null

    override def decodeValue(in: JsonReader, default: RawJson): RawJson =
      new RawJson(in.readRawValAsBytes())

    override def encodeValue(x: RawJson, out: JsonWriter): Unit =
      out.writeRawVal(x.value)
  }
}
