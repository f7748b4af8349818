/*
 * Checks product search against SolrStub, which the lazy val starts once on Web.solrPort over the
 * test database; the test reads the val first so that Solr is up before any request.
 */
package com.elneren.rcc.store.web

import org.junit.Test
import org.junit.Assert._

object SearchTest {
  lazy val solr = stubs.SolrStub.start(Web.solrPort, Web.dbUrl, "sa", "")
}

class SearchTest {
  @Test def searchShowsTheWebSellableMatchesAndPages() {
    SearchTest.solr
    val b = new Web.Browser
    val page = b.page("/search?q=garden")
    assertTrue(page, page.contains("/products/3") && page.contains("Garden Hose"))
    assertTrue(page.contains("1&ndash;1 of 1"))
    val paged = b.page("/search?q=*:*&o=1&l=2")
    // o=1 skips one hit and l=2 keeps two, shown as 2–3 of 8.
    assertTrue(paged, paged.contains("2&ndash;3 of 8"))
    assertFalse(b.page("/search?q=shop").contains("Shop Counter Display"))
    val none = b.page("/search?q=xylophone")
    assertTrue(none, none.contains("No products match"))
  }
}
