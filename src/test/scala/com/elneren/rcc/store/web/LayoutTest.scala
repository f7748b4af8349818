/*
 * Checks what the front page shows and which layout wraps a response. The content comes from the
 * default store's text and categories, and the store name and default store can be switched
 * through app_variable rows. The layout depends on the c, popup-window and X-Requested-With
 * signals. It also checks that a failing handler becomes a redirect with a warning shown once.
 */
package com.elneren.rcc.store.web

import org.junit.Test
import org.junit.Assert._

class LayoutTest {
  @Test def frontPageShowsTheStoreItsTextAndCategories() {
    val page = new Web.Browser().page("/")
    assertTrue(page, page.contains("<title>Acme Supply</title>"))
    assertTrue(page.contains("Tools, hardware and supplies"))
    assertTrue(page.contains("/cats/1\">Hand Tools") && page.contains("/cats/2\">Garden"))
    // Clearance belongs to store 2 (see the next test), so it does not appear under the default
    // store.
    assertFalse(page.contains("Clearance"))
  }

  @Test def defaultStoreAndNameVariablesChooseWhatTheFrontPageShows() {
    // The rows are deleted in finally, so later tests on the same in-memory database see the
    // defaults again.
    Web.exec("INSERT INTO app_variable VALUES ('com.elneren.rcc.store.default.store', '2'), ('com.elneren.rcc.store.name', 'Acme Two')")
    try {
      val page = new Web.Browser().page("/")
      assertTrue(page, page.contains("/cats/3\">Clearance") && !page.contains("Hand Tools"))
      assertTrue(page.contains("<title>Acme Two</title>"))
    } finally Web.exec("DELETE FROM app_variable WHERE name IN ('com.elneren.rcc.store.default.store', 'com.elneren.rcc.store.name')")
  }

  @Test def cParameterOpensTheCartDialog() {
    val b = new Web.Browser
    // A bare c with no value is enough; Browser adds it as an empty parameter.
    assertTrue(b.page("/?c").contains("<iframe src=\"/cart?popup-window\""))
    assertFalse(b.page("/").contains("top-dialog"))
  }

  @Test def ajaxRequestGetsTheContentViewAlone() {
    val page = new Web.Browser().request("GET", "/")(_.addHeader("X-Requested-With", "XMLHttpRequest")).getContentAsString
    assertTrue(page, page.contains("front-page"))
    // No html tag means the content view came back without any layout.
    assertFalse(page.contains("<html>"))
  }

  @Test def popupWindowGetsThePopupLayout() {
    val page = new Web.Browser().page("/?popup-window")
    assertTrue(page.contains("class=\"popup\"") && page.contains("front-page"))
    // The popup layout leaves out the category list.
    assertFalse(page.contains("id=\"cats\""))
  }

  @Test def handlerExceptionBecomesAWarningAndARedirect() {
    val b = new Web.Browser
    // The POST comes from a fresh session whose cart holds no item 999, so the test counts on this
    // update failing.
    val res = b.post("/update-cart-item/999", "qty" -> "1")
    assertEquals("/", res.getRedirectedUrl)
    val page = b.follow(res).getContentAsString
    assertTrue(page, page.contains("Sorry, something went wrong"))
    // The second load of "/" proves the warning is removed once it has been shown.
    assertFalse("a warning is shown once", b.page("/").contains("Sorry, something went wrong"))
  }
}
