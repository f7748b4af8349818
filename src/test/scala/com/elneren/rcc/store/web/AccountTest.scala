/*
 * End-to-end tests of registration, log-in and log-out, profile edits, addresses and the order
 * page. They drive the web app through Web.Browser and check rows in the shared demo database
 * through Shop.one. Tests that change account data work on a fresh customer from Shop.customer, or
 * on an email made unique with nanoTime, so they neither disturb the seeded accounts nor each
 * other.
 */
package com.elneren.rcc.store.web

import org.junit.Test
import org.junit.Assert._

class AccountTest {
  import Shop._

  @Test def registerShowsErrorsThenCreatesAnAccountThatLogsIn() {
    val b = new Web.Browser
    b.get("/register")
    // This one post trips three checks at once: the missing first name, an email that already has
    // an account, and passwords that differ.
    val bad = b.post("/register", "email" -> "jane@example.test", "password" -> "a", "passwordConfirm" -> "b", "lastName" -> "N")
    for (s <- Seq("Required", "This email already has an account", "The passwords do not match"))
      assertTrue(s, bad.getContentAsString.contains(s))
    val e = "r" + System.nanoTime + "@example.test"
    assertNotNull(b.post("/register", "email" -> e, "password" -> "pw1", "passwordConfirm" -> "pw1",
      "firstName" -> "Rita", "lastName" -> "N", "emailUpdates" -> "true").getRedirectedUrl)
    assertEquals("true", one(s"SELECT wants_news_emails FROM visitor WHERE email = '$e'"))
    // The stored salt must be 8 characters long.
    assertEquals("8", one(s"SELECT LENGTH(salt) FROM account WHERE visitor_id = ${visitorId(e)}"))
    // A second browser logs in with the new credentials, so the check does not depend on the
    // registering session.
    val c = new Web.Browser
    c.login(e, "pw1")
    assertTrue(c.page("/profile").contains("value=\"Rita\""))
  }

  @Test def logInFailsWithAMessageAndLogsOut() {
    val b = new Web.Browser
    assertTrue(b.follow(b.login("jane@example.test", "wrong")).getContentAsString.contains("Authentication was not successful"))
    b.login("jane@example.test", "customer1")
    assertEquals(200, b.get("/profile").getStatus)
    b.get("/j_spring_security_logout")
    assertTrue(b.get("/profile").getRedirectedUrl.endsWith("/login"))
  }

  @Test def theAnonymousCartBecomesTheAccountsAtLogIn() {
    val e = customer()
    val b, c = new Web.Browser
    // The item is added while anonymous. Logging in then ties that cart to the visitor, and a
    // separate log-in to the same account finds the same cart with its one item.
    add(b, 1, 1)
    b.login(e, "customer1")
    assertEquals(visitorId(e), one("SELECT visitor_id FROM cart WHERE id = " + cartId(b)))
    c.login(e, "customer1")
    assertEquals(cartId(b), cartId(c))
    assertEquals("1", c.get("/cart/item-count").getContentAsString)
  }

  @Test def theProfileSavesAndChangesThePassword() {
    val e = customer()
    val b = new Web.Browser
    b.login(e, "customer1")
    assertTrue(b.page("/profile").contains("value=\"" + e + "\""))
    val f = Seq("email" -> e, "firstName" -> "Ursula", "lastName" -> "User", "emailUpdates" -> "true", "updatePassword" -> "true")
    // Mismatched new passwords are refused. The matching pair saves the profile and redirects back
    // to /profile.
    val bad = b.post("/profile", f ++ Seq("password" -> "n1", "passwordConfirm" -> "n2"): _*)
    assertTrue(bad.getContentAsString.contains("The passwords do not match"))
    assertEquals("/profile", b.post("/profile", f ++ Seq("password" -> "n1", "passwordConfirm" -> "n1"): _*).getRedirectedUrl)
    assertEquals("true", one(s"SELECT wants_news_emails FROM visitor WHERE email = '$e'"))
    assertTrue(b.page("/").contains(">Ursula</a>"))
    // After the change the old password is refused, which is a redirect to /login, and the new one
    // is accepted.
    assertTrue(new Web.Browser().login(e, "customer1").getRedirectedUrl.endsWith("/login"))
    assertFalse(new Web.Browser().login(e, "n1").getRedirectedUrl.endsWith("/login"))
  }

  @Test def addressesAreAddedMadePrimaryAndDeletedOnlyByTheirOwner() {
    val e = customer()
    val b = new Web.Browser
    b.login(e, "customer1")
    b.get("/profile/address/edit")
    val a = Seq("firstName" -> "Una", "lastName" -> "User", "line1" -> "1 Quay", "city" -> "Dublin", "postalCode" -> "D01")
    def post(more: (String, String)*) = b.post("/profile/address/edit", a ++ more: _*)
    // The region id 3 is refused for country 1. For country 3, region 0 is posted, which requires
    // a non-empty regionName.
    assertTrue(post("country" -> "1", "region" -> "3").getContentAsString.contains("Not a valid value"))
    assertTrue(post("country" -> "3", "region" -> "0", "regionName" -> "").getContentAsString.contains("Required"))
    assertEquals("/profile", post("country" -> "3", "region" -> "0", "regionName" -> "Leinster").getRedirectedUrl)
    val id = one(s"SELECT id FROM address WHERE visitor_id = ${visitorId(e)} AND region_name = 'Leinster'")
    b.get(s"/profile/address/$id/set-as-primary")
    assertEquals(id, one(s"SELECT primary_address_id FROM visitor WHERE email = '$e'"))
    assertTrue(b.page("/profile").contains("Leinster D01, Ireland\n <strong class=\"primary\">"))
    // Address 1 belongs to visitor 3. These requests from another customer must leave visitor 3's
    // primary address at 1 and address 1 active.
    b.get("/profile/address/1/set-as-primary")
    b.get("/profile/address/1/delete")
    assertEquals("1 TRUE", one("SELECT v.primary_address_id || ' ' || a.is_active FROM visitor v, address a WHERE v.id = 3 AND a.id = 1"))
    b.get(s"/profile/address/$id/delete")
    assertFalse(b.page("/profile").contains("1 Quay"))
  }

  @Test def anOrderIsShownOnlyToItsBuyer() {
    // The seeded buyer sees order 1 with its item and price. A fresh customer who asks for it is
    // redirected to /profile.
    val b, c = new Web.Browser
    b.login("jane@example.test", "customer1")
    assertTrue(b.page("/profile").contains("<a href=\"/profile/orders/1\">"))
    val p = b.page("/profile/orders/1")
    assertTrue(p.contains("Claw Hammer") && p.contains("$34.00"))
    c.login(customer(), "customer1")
    assertEquals("/profile", c.get("/profile/orders/1").getRedirectedUrl)
  }
}
