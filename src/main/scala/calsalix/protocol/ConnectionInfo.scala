/*
 * Pairs a username with a session id; the one-argument apply fills in a fresh random UUID string.
 */
package calsalix.protocol

import java.util.UUID

case class ConnectionInfo(
    username: String,
    session: String
)

object ConnectionInfo {

  def apply(username: String): ConnectionInfo =
    new ConnectionInfo(username, UUID.randomUUID().toString)

}
