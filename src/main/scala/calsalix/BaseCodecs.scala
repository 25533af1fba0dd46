/*
 * Holds a hand-written jsoniter codec for plain strings that reads and writes through JsonReader
 * and JsonWriter, with null as its missing value.
 */
package calsalix

import com.github.plokhotnyuk.jsoniter_scala.core.{JsonReader, JsonValueCodec, JsonWriter}

object BaseCodecs {
  val stringCodec: JsonValueCodec[String] = new JsonValueCodec[String] {
    override def nullValue: String = null

    override def decodeValue(in: JsonReader, default: String): String = in.readString(default)

    override def encodeValue(x: String, out: JsonWriter): Unit = out.writeVal(x)
  }
}
