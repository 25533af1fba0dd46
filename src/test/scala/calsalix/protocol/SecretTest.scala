/*
 * Checks that a random Secret hides its value in toString, yet writes it as a plain JSON string
 * that reads back equal.
 */
package calsalix.protocol

import com.github.plokhotnyuk.jsoniter_scala.core._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SecretTest {
  @Test def toStringHidesTheValueWhileJsonCarriesIt(): Unit = {
    val secret = Secret.randomSecret()
    assertFalse(secret.toString.contains(secret.value))
    val json = writeToString(secret)
    assertEquals("\"" + secret.value + "\"", json)
    assertEquals(secret, readFromString[Secret[String]](json))
  }
}
