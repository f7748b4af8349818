/*
 * Checks that the two contact forms mail the shop's configured address, and that a missing address
 * variable ends in a warning page. The mail checks use one GreenMail SMTP server on Web.smtpPort,
 * shared by the tests and reset before each one that reads received messages.
 */
package com.elneren.rcc.store.web

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import org.junit.Test
import org.junit.Assert._

object ContactTest {
  /**
   * Being lazy, the server starts on first use and is then shared by every test in the JVM;
   * nothing here stops it.
   */
  lazy val mail = { val g = new GreenMail(new ServerSetup(Web.smtpPort, "localhost", "smtp")); g.start(); g }
}

class ContactTest {
  import ContactTest.mail

  @Test def questionIsMailedToTheShopWithItsTypes() {
    val b = new Web.Browser
    mail.reset()
    val res = b.request("POST", "/contact/email", "q" -> "Do you ship to Alaska?", "e" -> "buyer@example.test")(
      r => r.addParameter("t", Array("Shipping", "Orders")))
    assertEquals("/contact", res.getRedirectedUrl)
    assertTrue(b.follow(res).getContentAsString.contains("Thank you"))
    val m = mail.getReceivedMessages.head
    assertEquals("shop@acme.test", m.getAllRecipients.head.toString)
    assertEquals("buyer@example.test", m.getFrom.head.toString)
    // The types come out as Orders then Shipping, the reverse of the order they were posted in.
    // Carriage returns are dropped so line endings do not matter.
    assertEquals("Type: Orders\n\nType: Shipping\n\nDo you ship to Alaska?", m.getContent.toString.trim.replace("\r", ""))
  }

  @Test def callBackRequestIsMailedToTheShop() {
    val b = new Web.Browser
    mail.reset()
    assertEquals("/contact", b.post("/contact/phone", "p" -> "555-0199").getRedirectedUrl)
    val m = mail.getReceivedMessages.head
    assertEquals("shop@acme.test", m.getAllRecipients.head.toString)
    assertTrue(m.getContent.toString.contains("555-0199"))
  }

  @Test def withoutAContactAddressTheErrorIsAWarning() {
    // The value is saved so that the finally block can put the row back even when the assertion
    // fails.
    val saved = Web.sql("SELECT var_value FROM app_variable WHERE name = 'com.elneren.rcc.store.contact.email'").get(0).get("VAR_VALUE")
    Web.exec("DELETE FROM app_variable WHERE name = 'com.elneren.rcc.store.contact.email'")
    try {
      val b = new Web.Browser
      assertTrue(b.follow(b.post("/contact/phone", "p" -> "555-0199")).getContentAsString.contains("Sorry, something went wrong"))
    } finally Web.exec(s"INSERT INTO app_variable VALUES ('com.elneren.rcc.store.contact.email', '$saved')")
  }
}
