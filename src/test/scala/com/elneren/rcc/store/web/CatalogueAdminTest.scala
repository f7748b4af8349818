/*
 * Tests of the public catalogue pages and of the staff-only admin pages, checked through rendered
 * HTML with Shop.has. body cuts off everything up to the content div, so matches cannot come from
 * the layout's header or category menu. Each test that changes shared app_variable or product
 * rows, or uploaded files, undoes the change in a finally clause.
 */
package com.elneren.rcc.store.web

import java.awt.image.BufferedImage
import java.io.{ByteArrayOutputStream, File}
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.Assert._
import com.elneren.rcc.store.Config._
import Web.exec
import Shop.has

/** The catalogue pages and the admin pages. */
class CatalogueAdminTest {
  /** The page without the layout's header and category menu. */
  private def body(b: Web.Browser, path: String) = b.page(path).replaceFirst("(?s).*<div id=\"content\">", "")
  /**
   * A browser logged in as the seeded staff account.
   */
  private def admin() = { val b = new Web.Browser; b.login("admin@acme.test", "staffpass"); b }

  @Test def catalogue() {
    val b = new Web.Browser
    has(body(b, "/static/about"), "About us")
    has(body(b, "/cats"), "<a href=\"/cats/1\">Hand Tools</a>", "<a href=\"/cats/2\">Garden</a>")
    val cat = body(b, "/cats/1")
    has(cat, "Hand Tools", "<a href=\"/products/1\">Claw Hammer</a>", "Gift Card")
    // Category 1 must leave out these products.
    assertFalse(cat.contains("Shop Counter Display") || cat.contains("Garden Hose"))
    // The all-products sidebar text comes from an app_variable row, which the finally clause
    // deletes again.
    exec(s"INSERT INTO app_variable (name, var_value) VALUES ('$allProductsSidebarName', 'Free shipping')")
    try {
      val all = body(b, "/all-products")
      has(all, "<div id=\"sidebar\">Free shipping</div>", "Claw Hammer", "Garden Hose", "Pruning Shears", "Weed Killer", "Gift Card")
      assertFalse(all.contains("Shop Counter Display"))
    } finally exec(s"DELETE FROM app_variable WHERE name = '$allProductsSidebarName'")
    has(body(b, "/products/3"), "Garden Hose", "Rubber garden hose.", "<td>15 m</td><td class=\"price\">$19.99</td>",
      "<td>30 m</td><td class=\"price\">$34.99</td>", "action=\"/add-to-cart\"", "name=\"unit.id\" value=\"4\"", "name=\"qty\"")
  }

  @Test def adminAccess() {
    assertTrue(new Web.Browser().get("/admin").getRedirectedUrl.endsWith("/login"))
    // A customer and a second staff login both get 403. The anonymous browser above is sent to
    // /login instead.
    for ((mail, password) <- Seq("jane@example.test" -> "customer1", "former@acme.test" -> "staffpass")) {
      val b = new Web.Browser
      b.login(mail, password)
      assertEquals(mail, 403, b.get("/admin").getStatus)
    }
    has(body(admin(), "/admin"), Seq("update-name", "update-front-page", "update-default-store", "upload-logo",
      "upload-cat-image", "reset-all-caches").map("<a href=\"/admin/" + _ + "\">"): _*)
  }

  @Test def updates() {
    val b = admin()
    // The current front-page text is saved so the finally clause can post it back.
    val front = Web.sql(s"SELECT var_value FROM app_variable WHERE name = '$frontPageName'").get(0).get("VAR_VALUE").toString
    try for ((form, param, value, message, shown) <- Seq(
      ("update-name", "name", "Acme Hardware", "The store name is updated.", "<a href=\"/\">Acme Hardware</a>"),
      ("update-front-page", "frontPage", "Spring sale", "The front page is updated.", "<div id=\"front-page\">Spring sale</div>"),
      ("update-default-store", "id", "2", "The default store is updated.", "<a href=\"/cats/3\">Clearance</a>"))) {
      val r = b.post("/admin/" + form, param -> value)
      // Each form answers with the X-MAx-Redirect header pointing at /admin rather than with a
      // redirect. The change must then show on a fresh visitor's front page.
      assertEquals("/admin", r.getHeader("X-MAx-Redirect"))
      has(r.getContentAsString, message)
      has(new Web.Browser().page("/"), shown)
    } finally {
      // The name and default-store rows are deleted, while the front page is reposted with its
      // saved text.
      exec(s"DELETE FROM app_variable WHERE name IN ('$nameName', '$defaultStoreIdName')")
      b.post("/admin/update-front-page", "frontPage" -> front)
    }
  }

  /** Posts a w x h PNG as the file field of a multipart form. */
  private def upload(b: Web.Browser, path: String, field: String, w: Int, h: Int, params: (String, String)*) = {
    val png = new ByteArrayOutputStream
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png)
    // The multipart body is built by hand with boundary XX. The uploaded name contains a space,
    // which the stored file names carry as an underscore (up_load).
    val head = s"""--XX\r\nContent-Disposition: form-data; name="$field"; filename="up load.png"\r\nContent-Type: image/png\r\n\r\n"""
    b.request("POST", path, params: _*) { r =>
      r.setContentType("multipart/form-data; boundary=XX")
      r.setContent(head.getBytes ++ png.toByteArray ++ "\r\n--XX--\r\n".getBytes)
    }
  }
  /**
   * Reads the saved image under the resources.dir system property and answers its width and
   * height.
   */
  private def size(path: String) = { val i = ImageIO.read(new File(System.getProperty("resources.dir"), path)); (i.getWidth, i.getHeight) }

  @Test def uploads() {
    val b = admin()
    try {
      assertEquals("/admin", upload(b, "/admin/upload-logo", "logo", 480, 100, "presetId" -> "1").getRedirectedUrl)
      // The 480 x 100 logo is stored at 240 x 50. The 300 x 600 category image below is stored at
      // 100 x 200.
      assertEquals((240, 50), size("images/logo.up_load.png"))
      has(new Web.Browser().page("/"), "<img id=\"logo\" src=\"/files/images/logo.up_load.png\"")
      assertEquals("/admin", upload(b, "/admin/upload-cat-image", "file", 300, 600, "id" -> "2", "presetId" -> "2").getRedirectedUrl)
      assertEquals((100, 200), size("images/cats/2.up_load.png"))
      has(body(new Web.Browser, "/cats"), "<img src=\"/files/images/cats/2.up_load.png\" alt=\"Garden\">")
    } finally exec(s"DELETE FROM app_variable WHERE name = '$logoPathName' OR name LIKE '$catImagePathName.%'")
  }

  @Test def resetCaches() {
    val b = admin()
    has(body(b, "/products/2"), "Screwdriver Set")
    try {
      // The renamed product stays hidden until the caches are reset. The finally clause restores
      // the name and resets the caches again.
      exec("UPDATE product SET name = 'Screwdriver Kit' WHERE id = 2")
      has(body(b, "/products/2"), "Screwdriver Set")
      assertEquals("/admin", b.get("/admin/reset-all-caches").getRedirectedUrl)
      has(body(b, "/products/2"), "Screwdriver Kit")
    } finally {
      exec("UPDATE product SET name = 'Screwdriver Set' WHERE id = 2")
      b.get("/admin/reset-all-caches")
    }
  }
}
