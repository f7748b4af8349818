/*
 * Loads and saves carts. load reads the cart row, then its visitor and store, then its items split
 * into live and expired ones, then its coupons. findCartById and the locking findCartByIdForUpdate
 * turn a missing cart into CartNotFoundException, while findCartByVisitor returns null. Each item
 * carries its full unit, taken from the cached product.
 */
package com.pj.model

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import com.pj.bean._
import com.elneren.util.Dao

class CartNotFoundException(id: Int) extends RuntimeException("No cart " + id)

@Component
class CartQuery extends Dao {
  @Autowired private var productQuery: ProductQuery = _
  @Autowired private var visitorQuery: VisitorQuery = _
  @Autowired private var webModelQuery: WebModelQuery = _

  private[model] def load(sql: String, arg: Int): Cart = {
    // A NULL visitor_id reads as 0 through getInt, which the next check treats as no visitor.
    val row = first(sql, arg)(rs => (rs.getInt("id"), rs.getInt("visitor_id"), rs.getInt("store_id")))
    if (row == null) return null
    val c = new Cart
    c.id = row._1
    if (row._2 != 0) c.visitor = visitorQuery.findVisitorById(row._2)
    c.store = webModelQuery.findStoreById(row._3)
    // an item whose product is no longer active or sold on the web has expired
    val items = list("SELECT i.*, p.is_active AND p.is_sell_by_web AS live FROM cart_item i " +
      "JOIN product_unit u ON u.id = i.unit_id JOIN product p ON p.id = u.product_id WHERE i.cart_id = ? ORDER BY i.id",
      c.id)(rs => (item(rs), rs.getBoolean("live")))
    // Live items are those whose product is both active and sold on the web; the rest go to
    // expiredItems.
    c.items = items.filter(_._2).map(_._1)
    c.expiredItems = items.filterNot(_._2).map(_._1)
    c.coupons = list("SELECT c.* FROM cart_coupon cc JOIN coupon c ON c.id = cc.coupon_id WHERE cc.cart_id = ?", c.id)(CouponModel.coupon)
    c
  }

  private def item(rs: java.sql.ResultSet) = {
    val i = new CartItem
    i.id = rs.getInt("id")
    i.cartId = rs.getInt("cart_id")
    i.unitId = rs.getInt("unit_id")
    i.quantity = rs.getInt("quantity")
    // Takes the unit from the cached product by id; get throws if the product no longer lists that
    // unit.
    i.unit = productQuery.findProductByUnit(i.unitId).units.find(_.id == i.unitId).get
    i
  }

  def findCartById(id: Int): Cart = load("SELECT * FROM cart WHERE id = ?", id) match {
    case null => throw new CartNotFoundException(id)
    case c => c
  }

  /**
   * The visitor's newest cart, by highest id; null when the visitor has none.
   */
  def findCartByVisitor(visitorId: Int): Cart = load("SELECT * FROM cart WHERE visitor_id = ? ORDER BY id DESC LIMIT 1", visitorId)

  /**
   * queryForObject throws when no item has the id, unlike first, which returns null.
   */
  def findCartItemById(id: Int): CartItem = jdbc.queryForObject("SELECT * FROM cart_item WHERE id = ?",
    Array[AnyRef](Int.box(id)), new org.springframework.jdbc.core.RowMapper[CartItem] {
      def mapRow(rs: java.sql.ResultSet, n: Int) = item(rs)
    })
}

@Component
class CartUpdate extends Dao {
  @Autowired private var cartQuery: CartQuery = _

  /**
   * A guest cart writes NULL; otherwise the visitor id, boxed.
   */
  private def visitorId(c: Cart) = if (c.visitor == null) null else Int.box(c.visitor.getId)

  def createCart(c: Cart): Int = insert("INSERT INTO cart (visitor_id, store_id) VALUES (?, ?)", visitorId(c), c.store.getId)
  def updateCart(c: Cart) { update("UPDATE cart SET visitor_id = ?, store_id = ? WHERE id = ?", visitorId(c), c.store.getId, c.id) }
  /**
   * FOR UPDATE locks the cart row until the surrounding transaction ends.
   */
  def findCartByIdForUpdate(id: Int): Cart = cartQuery.load("SELECT * FROM cart WHERE id = ? FOR UPDATE", id) match {
    case null => throw new CartNotFoundException(id)
    case c => c
  }
}

@Component
class CouponModel extends Dao {
  /**
   * null when no coupon has the code.
   */
  def findCouponByCode(code: String): Coupon = first("SELECT * FROM coupon WHERE code = ?", code)(CouponModel.coupon)
}

object CouponModel {
  def coupon(rs: java.sql.ResultSet) = {
    val c = new Coupon
    c.id = rs.getInt("id")
    c.code = rs.getString("code")
    c.amount = new Money(rs.getBigDecimal("amount"))
    c
  }
}
