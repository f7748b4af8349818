package com.elneren.rcc.store.web
import org.junit.Test
import org.junit.Assert._
class ScratchTest {
  @Test def front() {
    val b = new Web.Browser
    val r = b.get("/")
    println("STATUS " + r.getStatus + " " + r.getRedirectedUrl + "\n" + r.getContentAsString)
  }
}
