package com.elneren.rcc.store.web

import scala.collection.mutable.ArrayBuffer

class FlashEntry(val code: String, val args: Array[AnyRef])

/** Messages and warnings for the next page shown; the layouts read them and then call clear(). */
class Flash {
  val messages = new ArrayBuffer[FlashEntry]
  val warnings = new ArrayBuffer[FlashEntry]
  def addMessage(code: String, args: Array[AnyRef] = Array()) { messages += new FlashEntry(code, args) }
  def addWarning(code: String, args: Array[AnyRef] = Array()) { warnings += new FlashEntry(code, args) }
  def clear() { messages.clear(); warnings.clear() }
}
