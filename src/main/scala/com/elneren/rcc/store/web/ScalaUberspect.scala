package com.elneren.rcc.store.web

import scala.collection.JavaConversions._
import org.apache.velocity.util.introspection.{Info, UberspectImpl}

/** Lets #foreach walk Scala collections, and an Option as zero or one element. */
class ScalaUberspect extends UberspectImpl {
  override def getIterator(obj: AnyRef, i: Info): java.util.Iterator[_] = obj match {
    case o: Option[_] => o.iterator
    case t: TraversableOnce[_] => t.toIterator
    case _ => super.getIterator(obj, i)
  }
}
