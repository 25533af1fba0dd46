/*
 * Wraps values so they print masked, and gives Secret[String] a JSON codec that reads and writes
 * the bare string through the base string codec.
 */
package calsalix.protocol

import java.util.UUID

import com.github.plokhotnyuk.jsoniter_scala.core.JsonValueCodec
import com.github.plokhotnyuk.jsoniter_scala.core.JsonReader
import com.github.plokhotnyuk.jsoniter_scala.core.JsonWriter
import calsalix.BaseCodecs

/**
 * A value that shouldn't be shown in logs
 */
final case class Secret[T] private(value: T) {
  /**
   * Always prints seven asterisks, whatever the value.
   */
  override def toString: String = "*******"
}

object Secret {
  /**
   * Wraps a newly generated random UUID string.
   */
  def randomSecret() = Secret(UUID.randomUUID().toString)

  implicit val stringSecretCodec : JsonValueCodec[Secret[String]] = new JsonValueCodec[Secret[String]] {
    // Mirrors the string codec: a null default stays null, and any other default is wrapped.
    override def nullValue: Secret[String] = {
          val nullString: String = BaseCodecs.stringCodec.nullValue
          if (nullString == null) null else Secret(nullString)
      }
    override def decodeValue(in: JsonReader, secret: Secret[String]): Secret[String] = {
      // The default handed to the string codec comes from nullValue, not from the secret argument.
      val nullString: String = if (nullValue == null) null else nullValue.value
      Secret(BaseCodecs.stringCodec.decodeValue(in, nullString))
    }
    override def encodeValue(secret: Secret[String], out: JsonWriter): Unit =
      BaseCodecs.stringCodec.encodeValue(secret.value, out)
  }
}
