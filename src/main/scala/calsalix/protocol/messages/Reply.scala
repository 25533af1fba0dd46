/*
 * These are the reply shapes handled by the codecs. T appears in no field, and both cases default
 * executionCount to None.
 */
package calsalix.protocol.messages

trait Reply[T] extends Product with Serializable

object Reply {
  final case class Error[T](
      ename: String,
      evalue: String,
      traceback: List[String],
      executionCount: Option[Int] = None
  ) extends Reply[T]

  final case class Abort[T](executionCount: Option[Int] = None)
      extends Reply[T]
}
