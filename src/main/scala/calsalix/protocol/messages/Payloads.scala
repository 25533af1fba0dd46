package calsalix.protocol.messages

import calsalix.RawJson

object Payloads {
  // Mime type (such as "text/plain") to its JSON value
  type MimeBundle = Map[String, RawJson]
}
