/*
 * Image and order services. ImageService scales an upload to fit an image preset's box and stores
 * images through the configured ResourceStore plugin. OrderService prices shipping through the
 * active shipping plugins and takes tax from the shipping address's region. checkout ties these
 * together: it loads the cart and computes the totals, then charges every card through
 * PaypalPlugin before writing anything. After that it writes the order and its items, lowers
 * stock, records pending payments and empties the cart.
 */
package com.elneren.service

import java.io.{File, InputStream}
import java.awt.image.BufferedImage
import java.util.UUID
import javax.imageio.ImageIO
import scala.collection.JavaConversions._
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Component
import com.pj.bean._
import com.pj.model.{CartQuery, ProductQuery}
import com.pj.plugin.{PluginUtils, ResourceStore}
import com.pj.service.{CartService, PaymentService}
import com.elneren.StaticConfig
import com.elneren.model.ImageQuery
import com.elneren.paypal.PaypalPlugin
import com.elneren.util.Dao

@Component
class ImageService {
  @Autowired private var imageQuery: ImageQuery = _
  @Autowired private var appCtx: ApplicationContext = _

  /** Scales the image to fit the preset's box, keeping its proportions, into a temporary file. */
  def processImagePreset(in: InputStream, ext: String, presetId: Int): File = {
    val preset = imageQuery.findImagePresetById(presetId)
    val img = ImageIO.read(in)
    // Takes the smaller ratio so both sides fit: a 1000x500 image in a 200x200 box scales by 0.2
    // to 200x100. An image smaller than the box is enlarged.
    val scale = math.min(preset.width.toDouble / img.getWidth, preset.height.toDouble / img.getHeight)
    // Each side is at least one pixel, so a very thin image still gives a valid BufferedImage.
    val (w, h) = (math.max(1, (img.getWidth * scale).round.toInt), math.max(1, (img.getHeight * scale).round.toInt))
    // Images with alpha keep an alpha channel; the rest use plain RGB.
    val out = new BufferedImage(w, h, if (img.getColorModel.hasAlpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics
    g.drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null)
    g.dispose()
    // Nothing here deletes the temporary file; it belongs to the caller.
    val f = File.createTempFile("preset", "." + ext)
    ImageIO.write(out, ext, f)
    f
  }

  /**
   * Hands the stream, under the given path, to the ResourceStore plugin found in the application
   * context.
   */
  def storeImage(path: String, in: InputStream) { PluginUtils.getPlugin(classOf[ResourceStore], appCtx).store(path, in) }
}

/**
 * One card charge as doDirectPayment sends it: amount, card number, security code, expiry month
 * and year.
 */
class CardPayment(val amount: Money, val number: String, val code: String, val exprMonth: Int, val exprYear: Int)

@Component
class OrderService extends Dao with com.pj.service.OrderService {
  @Autowired private var cartQuery: CartQuery = _
  @Autowired private var cartService: CartService = _
  @Autowired private var paymentService: PaymentService = _
  @Autowired private var paypal: PaypalPlugin = _

  /**
   * The same id becomes the order's external_id, the invoice number of its card charges and the
   * external id of its payment authorizations.
   */
  def genExternalId(): String = UUID.randomUUID.toString

  def calculateShippingPrice(pluginId: String, address: Address, items: java.util.List[OrderItem]): Money =
    // An unknown plugin id prices shipping at zero instead of failing.
    StaticConfig.activeShippingPlugins.find(_.getId == pluginId).map(_.price(address, items)).getOrElse(Money.zero)

  /** The region's rate on the items and the shipping; an address without a region pays none. */
  def calculateTax(address: Address, items: java.util.List[OrderItem], shipping: Option[Money]): Money =
    // Sums price times quantity over the items, starting from the shipping, then multiplies by the
    // rate. Items 10.00x2 plus shipping 5.00 at a rate of 0.08 give 25.00x0.08 = 2.00.
    if (address.region == null) Money.zero
    else new Money(items.foldLeft(shipping.getOrElse(Money.zero))((t, i) => t plus i.price.times(i.quantity)).amount
      .multiply(address.region.taxRate))

  /** Charges each card, then writes the order, records the payments, takes the stock and empties the cart. */
  def checkout(externalId: String, cartId: Int, sourceId: Int, billing: Address, shipping: Address, shippingPluginId: String,
               payments: Seq[CardPayment], remoteAddr: String): Int = {
    // A missing cart throws CartNotFoundException here, before anything is charged or written.
    val cart = cartQuery.findCartById(cartId)
    val items = cart.items.map(_.toOrderItem)
    val shippingPrice = calculateShippingPrice(shippingPluginId, shipping, items)
    val tax = calculateTax(shipping, items, Some(shippingPrice))
    // Unit prices as they are, the same prices the order items carry.
    val itemTotal = cart.itemTotal(false)
    // e.g. items 50.00 minus coupons 10.00 plus tax 3.20 plus shipping 5.00 gives 48.20.
    val total = itemTotal minus cart.discountTotal plus tax plus shippingPrice
    // Every card is charged before any insert, so a declined card throws PaymentException before
    // the order row exists.
    val auths = payments.map(p => paypal.doDirectPayment(p, externalId, billing))
    // A guest cart stores a null visitor and a missing billing address a null billing id; the
    // shipping address must be present.
    val id = insert("INSERT INTO orders (external_id, visitor_id, source_id, billing_address_id, shipping_address_id, " +
      "shipping_plugin_id, item_total, discount_total, shipping_price, tax, grand_total, remote_addr) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", externalId, if (cart.visitor == null) null else cart.visitor.getId,
      sourceId, if (billing == null) null else billing.id, shipping.id, shippingPluginId, itemTotal, cart.discountTotal,
      shippingPrice, tax, total, remoteAddr)
    // Each item row records the price used in the totals, then the unit's inventory drops by the
    // quantity.
    for (i <- items) {
      update("INSERT INTO order_item (order_id, unit_id, quantity, price) VALUES (?, ?, ?, ?)", id, i.getUnit.getId, i.quantity, i.price)
      update("UPDATE product_unit SET inventory = inventory - ? WHERE id = ?", i.quantity, i.getUnit.getId)
    }
    // Each authorization is recorded as pending against the new order id.
    auths.foreach(paymentService.createPending(_, id))
    // Removes the items one unit id at a time, then drops every coupon from the cart.
    cart.items.foreach(i => cartService.removeItem(cartId, i.unitId))
    cartService.removeAllCoupons(cartId)
    id
  }
}
