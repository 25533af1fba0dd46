/*
 * Holds the protocol version, which is "5.1" when built from its parts.
 */
package calsalix.protocol

object Protocol {
  def versionMajor = 5
  def versionMinor = 1

  val version = s"$versionMajor.$versionMinor"
}
