package calsalix

import java.nio.charset.StandardCharsets.UTF_8

import calsalix.protocol.{ConnectionInfo, Message}
import calsalix.protocol.messages.{InspectReply, InspectRequest}
import monix.execution.Ack
import monix.execution.schedulers.TestScheduler
import monix.reactive.{Observable, Observer}
import scribe.{LogRecord, LoggerSupport}

import scala.collection.mutable.ListBuffer

/**
 * Test helper: the caller's side of the library, with a TestScheduler, an Observer that records
 * what is sent and a logger that records its lines. JUnit makes a new one for each test.
 */
trait Harness {
  implicit val scheduler: TestScheduler = TestScheduler()

  object log extends LoggerSupport {
    val lines = ListBuffer.empty[String]
    override def log[M](record: LogRecord[M]): Unit = lines += s"${record.level.name} ${record.message.value}"
  }

  object out extends Observer.Sync[Message] {
    val sent = ListBuffer.empty[Message]
    override def onNext(msg: Message): Ack = { sent += msg; Ack.Continue }
    override def onError(e: Throwable): Unit = ()
    override def onComplete(): Unit = ()
  }

  val messenger                     = new Messenger("tester", out, log)
  implicit val info: ConnectionInfo = messenger.connectionInfo
  val inspect                       = request[InspectRequest, InspectReply](InspectRequest, InspectReply)

  def raw(json: String): RawJson  = new RawJson(json.getBytes(UTF_8))
  def text(json: RawJson): String = new String(json.value, UTF_8)
  def found(f: Boolean): InspectReply = InspectReply.ok(f, raw("{}"), Map.empty)
  def inspectMsg(code: String): Message = InspectRequest.toMessage(InspectRequest.terse(code, 0), None, Map.empty)

  /** Routes the messages through a MessageRouter over them and runs all that is due. */
  def route(endpoints: Endpoints, msgs: Message*): MessageRouter = {
    val router = new MessageRouter(Observable.fromIterable(msgs), messenger, endpoints, scheduler, log)
    router.processTask.runToFuture
    scheduler.tick()
    router
  }
}
